package com.calberio.nassdk.service.play;

import android.content.Context;
import android.widget.ImageView;

import com.calberio.nassdk.callback.PlayCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.media.player.HLMediaPlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * 播放服务
 * <ul>
 * <li>外网播放文件</li><br>
 * <li>图片预览</li><br>
 * <li>视频预览</li><br>
 * <li>音频预览</li><br>
 * <li>局域网播放</li><br>
 * </ul>
 */
public interface PlayService {
	/**
	 * Interface fields are implicitly public static final, so every implementation and caller
	 * shares this one suffix. As a compile-time String constant it is inlined into callers, so
	 * code compiled separately keeps the old value until it is recompiled.
	 */
	public static final String CONTACTS_SUFFIX = ".hlc";
	/**
	 * 播放文件
	 * <p>
	 * @param context 上下文
	 * @param file 播放的文件
	 * @param cb 播放结果回调函数
	 */
	void play(Context context,FileItem file,PlayCallBack cb);
	/**
	 * 播放视频
	 * <p>
	 * @param context 上下文
	 * @param file 播放的视频文件
	 * @param cb 播放结果回调函数
	 */
	void playVideo(Context context,FileItem file,PlayCallBack cb);
	/**
	 * 播放图片
	 * <p>
	 * @param context 上下文
	 * @param file 播放的图片
	 * @param cb 播放结果回调函数
	 */
	void playImage(Context context,FileItem file,PlayCallBack cb);
	/**
	 * 显示图片到控件
	 * @param context 上下文
	 * @param file 显示的图片
	 * @param imageView 显示图片的控件
	 */
	void playImage(Context context, FileItem file, ImageView imageView);
	/**
	 * 显示图片到控件
	 * @param context 上下文
	 * @param file 显示的图片
	 * @param imageView 显示图片的控件
	 * @param options 图片显示选项
	 */
	void playImage(Context context, FileItem file, ImageView imageView, DisplayImageOptions options);
	/**
	 * 
	 * @param context
	 * @param imagePath
	 * @param imageView
	 * @param options
	 */
	public void playImage(Context context, String imagePath, ImageView imageView, DisplayImageOptions options);
	/**
	 * 播放音频
	 * <p>
	 * @param context 上下文
	 * @param file 播放的音频文件
	 * @param cb 播放结果回调函数
	 */
	void playAudio(Context context,FileItem file,PlayCallBack cb);
	/**
	 * 播放音频(有锁屏)
	 * <p>
	 * @param context 上下文
	 * @param file 播放的音频文件
	 * @param cb 播放结果回调函数
	 */
	void playAudioOnBackground(Context context,FileItem file,PlayCallBack cb);
	/**
	 * 播放多个视频
	 * <p>
	 * @param context 上下文
	 * @param files 播放的视频列表
	 * @param cb 播放结果回调函数
	 */
	void playVideos(Context context,FileItem[] files,PlayCallBack cb);
	/**
	 * 播放多个图片
	 * <p>
	 * @param context 上下文
	 * @param files 播放的图片列表
	 * @param cb 播放结果回调函数
	 */
	void playImages(Context context,FileItem[] files,PlayCallBack cb);
	
	/**
	 * 播放多个音频
	 * <p>
	 * @param context 上下文
	 * @param files 播放的音频列表
	 * @param cb 播放结果回调函数
	 * @param index 播放的索引
	 */
	public void playAudios(Context context, List<FileItem> files, int index, PlayCallBack cb);
	/**
	 * 播放多个音频(支持后台屏幕执行)
	 * <p>
	 * @param context 上下文
	 * @param files 播放的音频列表
	 * @param cb 播放结果回调函数
	 */
	void playAudiosOnBackground(Context context,FileItem[] files,PlayCallBack cb);
	/**
	 * 获取播放器实例
	 * @return HLMediaPlayer 播放器实例
	 */
	HLMediaPlayer getMediaPlayer();
	
	/**
	 * 获取文件预览
	 * @param context
	 * @param fileItem 
	 * @param imgView
	 */
	void getFileItemPreView(Context context,FileItem fileItem,ImageView imgView);
	/**
	 * 文件预览
	 * @param context
	 * @param item
	 * @param imgView
	 */
	public void getImagePreview(Context context, FileItem item, 
			final ImageView imgView);

	/**
	 * 获取视频预览
	 * @param context 
	 * @param item
	 * @param imgView
	 */
	public void getVideopreview(Context context, FileItem item,
			ImageView imgView);
	/**
	 * 	是否设置预览
	 * @return
	 */
	boolean IsPoreView();
	
	/**
	 * 是否设置预览
	 * @param preview
	 */
	void setPreview(boolean preview);
	
	/**
	 * A Context is always required here; this interface declares no overload without one.
	 */
	void clearGlideCache(Context context);
	/**
	 * The final modifiers do not bind implementations. Final on a parameter is not part of the
	 * method signature, so an implementing method may drop it and still override this one.
	 */
	void cancelLoadImage(final Context context, final ImageView imageView);
}
