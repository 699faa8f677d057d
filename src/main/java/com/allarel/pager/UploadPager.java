/*
 * Page listing upload or download tasks for the TaskType it is given, showing an empty-state image
 * when the list has no tasks. The type travels through BasePager's object constructor into
 * initView(Object), which stores it before inflating. reloadTasks then asks the transfer service
 * for the matching tasks and replaces the list adapter with a new one on each success.
 */
package com.allarel.pager;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.allarel.R;
import com.allarel.activity.TransferActivity;
import com.allarel.adapter.HLTaskListAdapter;
import com.allarel.fragment.base.BasePager;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.task.TaskType;
import com.calberio.nassdk.utils.FileType;

import java.util.List;

public class UploadPager extends BasePager{
	private ListView lvTransfer;

	private ImageView ivEmpty;
	private HLTaskListAdapter transferAdapter;
	private TaskType taskType;
	
	public UploadPager(TransferActivity activity, TaskType taskType) {
		// taskType has no field initializer, so the value stored during this super call is not
		// reset afterwards.
		super(activity, taskType);
	}
	
	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.transfer_upload_pager, null);

		lvTransfer = (ListView) view.findViewById(R.id.lv_transfer);
		ivEmpty=(ImageView) view.findViewById(R.id.iv_empty);
		initData();
		return view;
	}
	
	public void reloadTasks() {
	
		// Only the SMB upload and download types fetch anything; any other type leaves the list as
		// it is.
		if(taskType == TaskType.TASK_TYPE_SMB_UPLOAD){
			transferService.getUploadTasks(new HlinkCallBack() {
				
				@Override
				public void success(Object object) {
					Log.i("transfer", "success");
					if(object!=null){
						List<Task> lists=(List<Task>) object;
						// 8 is View.GONE, so a non-empty list hides the image: three tasks hide
						// it, zero tasks show it. A null result changes nothing, and exceptions
						// and errors are ignored.
						if(lists.size()!=0){
							ivEmpty.setVisibility(8);
						}else{
							ivEmpty.setVisibility(View.VISIBLE);
						}
						transferAdapter = new HLTaskListAdapter(lists, mActivity,lvTransfer);	
						lvTransfer.setAdapter(transferAdapter);				
					}
				}
				
				@Override
				public void exception(Exception arg0) {
					
				}
				
				@Override
				public void error(Object arg0) {
					
				}
			});
		}else if(taskType == TaskType.TASK_TYPE_SMB_DOWNLOAD){
			transferService
			.getDownloadTasks(new HlinkCallBack() {

				@Override
				public void success(Object arg0) {
					Log.i("transfer", "success ->");
					if (arg0 != null) {
						List<Task> lists = (List<Task>) arg0;
						if(lists.size()!=0){
							ivEmpty.setVisibility(8);
						}else{
							ivEmpty.setVisibility(View.VISIBLE);
						}
						Log.i("transfer", "task ->" + lists.size());
						transferAdapter = new HLTaskListAdapter(lists, mActivity,
								lvTransfer);
						lvTransfer.setAdapter(transferAdapter);
					} 
				}

				@Override
				public void exception(Exception e) {
					
				}

				@Override
				public void error(Object error) {
					
				}
			});
		}
		
	}

	private void initData() {
		reloadTasks();
	}

	@Override
	public View initView(FileItem fileItem, FileType fileType) {
		return null;
	}
	@Override
	public View initView(Object obj) {
		taskType = (TaskType) obj;
		return initView();
	}
	public HLTaskListAdapter gethlTaskListAdapter(){
		return transferAdapter;
	}
}
