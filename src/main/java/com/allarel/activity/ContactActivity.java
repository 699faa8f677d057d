/*
 * Shows the contacts read from a contact file and lets the user restore all of them to the device.
 * onCreate looks up the FileItem stored in ParamsCached under the key from the "fileItem" extra. A
 * SMB item is first downloaded into the app cache directory on a ThreadManager worker. A local
 * item is parsed where it is. Either way the parsed list goes to chandler as a LOAD_CONTACTS
 * message, which fills the list and only then wires the restore-all button, so the button does
 * nothing until contacts have been loaded.
 */
package com.allarel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.adapter.HLContactListAdapter;
import com.allarel.utils.ToastUtils;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.contact.HLContact;
import com.calberio.nassdk.contact.HLContactUtils;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.file.SMBFileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.utils.ThreadManager;

import java.util.List;

/**
 * 联系人
 */
public class ContactActivity extends BaseActivity {
	private ListView lvContacts;
	/**
	 * What code of the message carrying the parsed List<HLContact> in obj.
	 */
	private static final int LOAD_CONTACTS = 0;
	private TextView restoreAll;
	TransferService transferService = TransferServiceImpl.getInstance();

	private Handler chandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == LOAD_CONTACTS) {
				// Final so the restore click listener captures the same list the adapter shows.
				final List<HLContact> list = (List<HLContact>) msg.obj;
				lvContacts.setAdapter(new HLContactListAdapter(list, ContactActivity.this));
				// 恢复所有的联系人
				restoreAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The dialog opens before the worker starts; both onFinished and
						// onException stop it.
						LoadingDialog.start(ContactActivity.this, R.string.recovering).show();

						ThreadManager.exec(new Runnable() {

							@Override
							public void run() {
								// Runs on the worker thread, so the toasts in the callbacks go
								// through showToastOnUiThread.
								HLContactUtils.restoreContact(getContentResolver(), list, new ActionCallBack() {

									@Override
									public void onProcessing(Object arg) {
										System.out.println("contact onProcessing ->");
									}

									@Override
									public void onFinished(Object arg0) {
										ToastUtils.showToastOnUiThread(ContactActivity.this, getResources().getString(R.string.recover_end));
										LoadingDialog.stop();
									}

									@Override
									public void onException(Exception arg) {
										System.out.println("contact exception ->");
										LoadingDialog.stop();
										ToastUtils.showToastOnUiThread(ContactActivity.this, getResources().getString(R.string.action_exception));
									}
								});
							}
						});
					}
				});
			}
		};
	};

	private String folderPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_file_list_popwindow);
		initView();

		// 获取fileItem
		String key = getIntent().getStringExtra("fileItem");
		final FileItem contactFileItem = (FileItem) ParamsCached.getParams(key);

		// Cache directory with a trailing slash; it is both the download target and the base of
		// the path that is parsed afterwards.
		folderPath = getCacheDir().getAbsolutePath() + "/";

		// Any other FileItem type sends no message, so the list stays empty and restore-all stays
		// unwired.
		if (contactFileItem instanceof SMBFileItem) {
			ThreadManager.exec(new Runnable() {

				@Override
				public void run() {
					// The returned Task is run synchronously on this worker, so the file exists
					// before fileToContacts reads it.
					Task downloadFile = transferService.downloadFile(contactFileItem, new LocalFileItem(folderPath), false, false);
					downloadFile.run();

					List<HLContact> Contacts = HLContactUtils.fileToContacts(folderPath + "/" + contactFileItem.getName());

					Message msg = chandler.obtainMessage(LOAD_CONTACTS, Contacts);
					chandler.sendMessage(msg);
				}
			});

		} else if (contactFileItem instanceof LocalFileItem) {
			// A local file is parsed on the main thread inside onCreate, with no worker or dialog.
			List<HLContact> Contacts = HLContactUtils.fileToContacts(contactFileItem.getPath());
			Message msg = chandler.obtainMessage(LOAD_CONTACTS, Contacts);
			chandler.sendMessage(msg);
		}
	}

	protected void initView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		restoreAll = ((TextView) findViewById(R.id.contacts_restore_all));
		tvTitle.setText(getResources().getString(R.string.recover_contact));

		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lvContacts = (ListView) findViewById(R.id.lv_contact_popwindow);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the event still reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
