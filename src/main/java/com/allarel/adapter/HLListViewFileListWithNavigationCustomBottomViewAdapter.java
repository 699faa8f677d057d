/*
 * Lets the user pick a target directory on the current NAS device and paste the items in cList
 * into it, as a copy or a move depending on the copy flag. Rows show name, date and size. Tapping
 * a directory adds a tab to the FlowLayout and reports the directory to the optional callback. The
 * bottom popup's paste button runs on a worker thread: it rejects a target inside a source, asks
 * for confirmation on a name clash, and then calls nas.moveTo. Devices with version code 22 or
 * lower answer in the moveTo callback, while newer ones are polled through the shared timer field
 * until they report state 10 or 11, after which the picker screens are finished.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.ContactActivity;
import com.allarel.activity.CutToActivity;
import com.allarel.activity.SelectDirectoryActivity;
import com.allarel.utils.ToastUtils;
import com.allarel.view.FlowLayout;
import com.calberio.HlinkCallBack;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.adapter.HLBaseFileItemWithHeaderAndBottomAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.DensityUtil;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.view.HLCenterTextView;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.utils.ThreadManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HLListViewFileListWithNavigationCustomBottomViewAdapter
		extends HLBaseFileItemWithHeaderAndBottomAdapter {
	/**
	 * True makes the paste a copy, false a move; it becomes the 1/0 copy argument of moveTo and
	 * chooses which success and error toasts appear.
	 */
	private boolean copy = false;
	/**
	 * Polling timer shared by both paste paths; created lazily on the UI thread and cancelled and
	 * set to null on state 10 or 11, so a non-null value means a poll is running.
	 */
	private Timer timer = null;
	/**
	 * Navigation bar that gets a tab for each opened directory and anchors the same-name popup;
	 * the constructor casts the given View, so passing anything but a FlowLayout throws
	 * ClassCastException.
	 */
	private FlowLayout view;
	HlinkCallBack hcb;
	/**
	 * Items to paste; their relative paths become the moveTo sources in list order.
	 */
	private List<FileItem> cList;

	public HLListViewFileListWithNavigationCustomBottomViewAdapter(FileItem rootFileItem, Context context,
			View parentViewforPopWindow, View view, List<FileItem> cList, boolean copy) {
		// The base adapter is built with FileType.DIR, the directory type.
		super(rootFileItem, context, parentViewforPopWindow, FileType.DIR);

		this.view = (FlowLayout) view;
		this.cList = cList;
		this.copy = copy;
	}

	public boolean isCopy() {
		return copy;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	/**
	 * The callback gets each directory opened in setCheckBoxModeConvertViewProcess; it may stay
	 * null, which skips the call.
	 */
	public void setListFileItemOnClickCallBack(HlinkCallBack hcb) {
		this.hcb = hcb;
	}

	@Override
	public View getCoustomView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated once and a holder caching their child views is stored in the tag, so
		// recycled rows skip findViewById.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listview_item_file_list, null);
			HLFileListHolder fileHolder = new HLFileListHolder();
			fileHolder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			fileHolder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			fileHolder.fileDate = (TextView) convertView.findViewById(R.id.file_date);
			fileHolder.fileSize = (TextView) convertView.findViewById(R.id.file_size);

			fileHolder.right_img = (ImageView) convertView.findViewById(R.id.right_img);
			fileHolder.ivDot = (ImageView) convertView.findViewById(R.id.iv_dot);

			convertView.setTag(fileHolder);
		}

		HLFileListHolder fileHolder = (HLFileListHolder) convertView.getTag();

		FileItem fileItem = (FileItem) getList().get(position);
		// Arrow and dot are hidden on every bind, so a recycled row never keeps them.
		fileHolder.right_img.setVisibility(View.GONE);
		fileHolder.ivDot.setVisibility(View.GONE);
		if (fileItem.isDir()) {
			// Directories show no size. The else branch must set VISIBLE again because a recycled
			// row may come from a directory with its size hidden.
			fileHolder.fileSize.setVisibility(View.GONE);
		} else {
			fileHolder.fileSize.setVisibility(View.VISIBLE);
			String formatStr = Disk.convertFileSize(fileItem.getSize());
			fileHolder.fileSize.setText(formatStr);
		}
		fileHolder.fileDate.setText(transferLongToDate(fileItem.lastModified()));
		fileHolder.fileName.setText(fileItem.getName());
		return convertView;
	}

	@Override
	public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
		// Relies on getCoustomView having set the holder tag on this view; without it fileHolder
		// is null and reading fileIcon throws NullPointerException.
		HLFileListHolder fileHolder = (HLFileListHolder) convertView.getTag();
		return fileHolder.fileIcon;
	}

	@Override
	public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
		// The checkbox is hidden on every call, so this picker never shows selection boxes, yet
		// the view is still returned to the base class.
		convertView.findViewById(R.id.file_checkbox).setVisibility(View.GONE);
		return (CheckBox) convertView.findViewById(R.id.file_checkbox);
	}

	@Override
	public Intent getContactIntent(FileItem contactFileItem) {
		// The FileItem is stored in ParamsCached and only the returned key is put in the
		// "fileItem" extra.
		String key = ParamsCached.putPrams(contactFileItem);
		Intent it = new Intent(context, ContactActivity.class);
		it.putExtra("fileItem", key);
		return it;
	};

	@Override
	public void setCheckBoxModeConvertViewProcess(int position, View convertView, ViewGroup parent) {
		// For a directory, the tab add and the callback are each posted to the UI thread; in every
		// case the base class's normal click handling then runs.
		final FileItem fileItem = (FileItem) getList().get(position);
		if (fileItem.isDir()) {
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (view != null) {
						view.addTab(fileItem);
					}
				}
			});
			if (hcb != null) {
				runOnUIThread(new Runnable() {
					@Override
					public void run() {
						hcb.success(fileItem);
					}
				});
			}

		}
		setNomalConvertViewOnClickProcess(position, convertView, parent);

	}

	@Override
	public PopupWindow initHeader() {
		// 接入者调用的地方，提供PopupWindow即可

		return null;
	}

	@Override
	public PopupWindow initBottom() {
		// 接入者调用的地方，提供PopupWindow即可
		View customBottomEditView = View.inflate(context, R.layout.custom_bottom_edit_view, null);
		// Full-width bottom bar 67 dp high holding the cancel and paste buttons; it is returned
		// unshown.
		final PopupWindow customBottomEditViewPopwindow = new PopupWindow(customBottomEditView, ViewGroup.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(context, 67));

		LinearLayout llCancel = (LinearLayout) customBottomEditView.findViewById(R.id.ll_cancel);
		LinearLayout llPaste = (LinearLayout) customBottomEditView.findViewById(R.id.ll_paste);

		// Cancel finishes the picker without pasting; the cast requires the context to be a
		// SelectDirectoryActivity.
		llCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SelectDirectoryActivity) context).finish();
			}
		});

		llPaste.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Listing the target and calling moveTo happen on this worker thread; every UI
				// change is posted back through runOnUIThread.
				ThreadManager.exec(new Runnable() {

					// Holds the same-name popup while it is shown; its dismiss listener resets it
					// to null.
					private PopupWindow sameNameToastPopwindow;

					@Override
					public void run() {
						final String[] srcPath = new String[cList.size()];
						final NasDevice nas = SingletonSetting.getInstance().getCurrentDevice();

						// Without a current device the click does nothing and shows no message.
						if (nas == null) {
							return;
						}
						for (int i = 0; i < cList.size(); i++) {
							String path = cList.get(i).getRelativePath();
							srcPath[i] = path;
						}
						// The target is the directory the picker currently shows.
						String targetPath = getFileItem().getRelativePath();
						for (int i = 0; i < cList.size(); i++) {
							String path = cList.get(i).getRelativePath();
							// If the target is a source path or lies inside one, the paste is
							// refused. The picker and its calling screens are then closed, so
							// nothing is ever sent to the device.
							if (targetPath.equals(path) || targetPath.startsWith(path.endsWith("/") || path.endsWith("\\") ? path : path + "/")) {
								runOnUIThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.showToast(context, context.getResources().getString(R.string.no_copy_toast));
										LoadingDialog.stop();
										((SelectDirectoryActivity) context).finish();
										((SelectDirectoryActivity) context).finishToCutActivity();
										((SelectDirectoryActivity) context).finishToSearchActivity();
									}
								});
								return;
							}
						}
						List<FileItem> listFiles = getFileItem().listFiles(false);

						// Ask before pasting if the target directory already holds an item with the same name
						for (int i = 0; i < cList.size(); i++) {
							final FileItem f = cList.get(i);

							// Names are compared with String.equals, so the match is exact and
							// case-sensitive.
							for (final FileItem targetFile : listFiles) {
								if (targetFile.getName().equals(f.getName())) {
									runOnUIThread(new Runnable() {
										@Override
										public void run() {
											showSameNameToastPopwindow(nas, srcPath, targetPath, copy, targetFile);
										}
									});
									// Only the first clash opens the popup; this return ends the
									// thread, and the paste goes on only from the popup's confirm
									// button.
									return;
								}

							}
						}

						runOnUIThread(new Runnable() {

							@Override
							public void run() {
								// Any earlier loading dialog is stopped before a new one with the
								// pasting text starts.
								LoadingDialog.stop();
								LoadingDialog.start(context, R.string.pasteing).show();

								LoadingDialog mid = LoadingDialog.getInstance(context);
								// The back key is consumed while pasting and shows a toast instead
								// of closing the dialog.
								mid.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											ToastUtils.showToast(context, context.getResources().getString(R.string.moving_loading));
											return true;
										} else {
											return false;
										}
									}
								});
							}
						});

						// Version code above 22 sends sync 0 and the result is polled; 22 or below
						// sends sync 1 and the result arrives in success. Example: version 23
						// gives sync 0, version 22 gives 1.
						int sync = nas.getVersionCode() > 22 ? 0 : 1;
						int copys = copy?1:0;
						nas.moveTo(srcPath, targetPath,copys, sync, new DeviceRequestCallback() {

							@Override
							public void success(DeviceResponse response) {

								// On synchronous devices the result "101" counts as success and
								// any other value as failure.
								if (nas.getVersionCode() <= 22) {
									runOnUIThread(new Runnable() {
										@Override
										public void run() {

											if (response.getResult().equals("101")) {
												if (copy) {
													ToastUtils.showToast(context, context.getResources().getString(R.string.copyed));

												} else {
													ToastUtils.showToast(context, context.getResources().getString(R.string.cuted));

												}
											} else {
												if (copy) {
													ToastUtils.showToast(context,
															context.getResources().getString(R.string.copyed_error));
												} else {
													ToastUtils.showToast(context,
															context.getResources().getString(R.string.cuted_error));

												}
											}
										}
									});
									// Posted after the toast runnable, so it runs after it on the
									// UI thread and closes the dialog, bottom popup, picker, cut
									// and search screens.
									runOnUIThread(new Runnable() {
										@Override
										public void run() {

											LoadingDialog.stop();
											dismissBottomPopwindow();
											((SelectDirectoryActivity) context).finish();
											((SelectDirectoryActivity) context).finishToCutActivity();
											((SelectDirectoryActivity) context).finishToSearchActivity();
										}
									});
								} else {
									runOnUIThread(new Runnable() {
										@Override
										public void run() {
											// A running timer is reused; a finished one was set to
											// null, so a new Timer is made here.
											if (timer == null) {
												timer = new Timer();
											}
											// First poll after 1000 ms, then every 2000 ms; each
											// tick runs on the Timer's thread and asks the device
											// for the transfer state.
											timer.schedule(new TimerTask() {

												@Override
												public void run() {
													nas.queryFileState(new DeviceRequestCallback() {
														@Override
														public void success(DeviceResponse response) {
															// The reply is JSON with integer "state" and
															// "progress"; a null result skips this tick and
															// polling goes on.
															String result = response.getResult();
															if (result == null) {
																return;
															}
															JSONObject json;
															try {
																json = new JSONObject(result);
																final int state = json.getInt("state");
																// getInt throws JSONException if "progress" is
																// missing, so such a reply lands in the catch and
																// the poll continues.
																json.getInt("progress");
																// States 0, 1 and 3 change nothing visible, 2
																// restarts the pasting dialog, 10 (done) and 11
																// (failed) end the poll, and any other value keeps
																// polling.
																switch (state) {
																case 0:
																case 3:
																	break;
																case 1:
																	runOnUIThread(new Runnable() {
																		@Override
																		public void run() {
																		}
																	});
																	break;
																case 2:
																	runOnUIThread(new Runnable() {
																		@Override
																		public void run() {

																			LoadingDialog
																					.start(context,
																							context.getResources()
																									.getString(R.string.pasteing))
																					.show();

																		}
																	});
																	break;
																default:
																	switch (state) {
																	case 10:
																	case 11:
																		// Cancel and clear the timer so the next paste
																		// creates a new one. A cancelled java.util.Timer
																		// throws IllegalStateException on schedule. A late
																		// reply after that has nothing left to finish.
																		if (timer == null) break;
																		timer.cancel();
																		timer = null;
																		runOnUIThread(new Runnable() {
																			@Override
																			public void run() {
																				LoadingDialog.stop();

																				// Only a successful move refreshes the list with
																				// notifyDataSetChanged; copies and failures do not.
																				if (state == 10) {
																					if (copy) {
																						ToastUtils.showToast(context,
																								context.getResources()
																										.getString(
																												R.string.copyed));
																					} else {
																						ToastUtils.showToast(context,
																								context.getResources()
																										.getString(
																												R.string.cuted));

																						notifyDataSetChanged();
																					}
																				} else {
																					if (copy) {
																						ToastUtils.showToast(context,
																								context.getResources()
																										.getString(
																												R.string.copyed_error));
																					} else {
																						ToastUtils.showToast(context,
																								context.getResources()
																										.getString(
																												R.string.cuted_error));
																					}
																				}
																			}
																		});
																		runOnUIThread(new Runnable() {
																			@Override
																			public void run() {
																				dismissBottomPopwindow();
																				((SelectDirectoryActivity) context).finish();
																				((SelectDirectoryActivity) context)
																						.finishToCutActivity();
																				((SelectDirectoryActivity) context)
																						.finishToSearchActivity();
																			}
																		});
																		break;
																	default:
																		break;
																	}
																}
															} catch (JSONException e) {
																// A malformed reply is only printed and the timer
																// keeps polling.
																e.printStackTrace();
															}
														}

														@Override
														public void exception(ApiException apiException) {
															// Poll failures are only printed; polling goes on
															// until a reply brings state 10 or 11.
															System.out.println(
																	"queryFileState exception->" + apiException.getMessage());
														}

														@Override
														public void error(ApiError apiError) {
															System.out.println("queryFileState error->" + apiError.getDesc());
														}

													});
												}
											}, 1000, 2000);
										}
									});

								}
							}

							@Override
							public void exception(ApiException apiException) {
								// An exception only stops the loading dialog, with no toast, and
								// leaves the picker open.
								runOnUIThread(new Runnable() {
									@Override
									public void run() {

										LoadingDialog.stop();
									}
								});
							}

							@Override
							public void error(ApiError apiError) {
								// An error shows the failure toast and, unlike success, keeps the
								// picker open.
								runOnUIThread(new Runnable() {
									@Override
									public void run() {
										LoadingDialog.stop();
										if (copy) {
											ToastUtils.showToast(context, context.getResources().getString(R.string.copyed_error));

										} else {
											ToastUtils.showToast(context, context.getResources().getString(R.string.cuted_error));

										}
									}
								});
							}

						});
					}

					// Builds a 148 dp confirmation popup for a name clash; confirm repeats the
					// paste with the same sources, target and copy flag, while cancel pastes
					// nothing.
					private void showSameNameToastPopwindow(final NasDevice nas, final String[] srcPath,
							final String targetPath, final boolean copy, FileItem targetFile) {
						View view = View.inflate(context, R.layout.show_same_name_toast_popwindow, null);
						sameNameToastPopwindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
								DensityUtil.dip2px(context, 148));
						// Focusable plus outside-touchable with a background drawable lets a tap
						// outside dismiss the popup.
						sameNameToastPopwindow.setFocusable(true);
						sameNameToastPopwindow.setOutsideTouchable(true);
						// 设置弹窗的背景
						sameNameToastPopwindow.setBackgroundDrawable(new BitmapDrawable());

						// The screen behind is dimmed to half alpha while the popup shows; the
						// dismiss listener restores it to 1.
						backgroundAlpha(0.5f);
						sameNameToastPopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								backgroundAlpha(1f);
								sameNameToastPopwindow = null;
							}
						});

						TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
						TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);

						HLCenterTextView tvToastTitle = (HLCenterTextView) view.findViewById(R.id.tv_net_state_toast_title);
						tvToastTitle.setText(context.getResources().getString(R.string.same_name_toast_title));

						tvCancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								sameNameToastPopwindow.dismiss();
								// Cancel also leaves checkbox mode; nothing is sent to the device.
								setCheckboxMode(false);
							}
						});

						tvConfirm.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The button is disabled at once, so a second tap cannot start
								// another moveTo.
								v.setEnabled(false);
								ThreadManager.exec(new Runnable() {
									@Override
									public void run() {

										runOnUIThread(new Runnable() {
											@Override
											public void run() {
												sameNameToastPopwindow.dismiss();

												LoadingDialog.stop();
												LoadingDialog.start(context, R.string.pasteing).show();

												LoadingDialog mid = LoadingDialog.getInstance(context);
												mid.setOnKeyListener(new DialogInterface.OnKeyListener() {
													@Override
													public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
														if (keyCode == KeyEvent.KEYCODE_BACK) {
															ToastUtils.showToast(context,
																	context.getResources().getString(R.string.moving_loading));
															return true;
														} else {
															return false;
														}
													}
												});
											}
										});

										// Same version rule as the direct paste: above 22 is
										// polled, otherwise answered in success.
										int sync = nas.getVersionCode() > 22 ? 0 : 1;
										int copys = copy?1:0;
										nas.moveTo(srcPath, targetPath, copys,sync, new DeviceRequestCallback() {

											@Override
											public void success(DeviceResponse response) {
												// Synchronous devices report the result here. Newer
												// devices are polled for it.
												if (nas.getVersionCode() <= 22) {
													runOnUIThread(new Runnable() {
														@Override
														public void run() {
															LoadingDialog.stop();
															boolean ok = response.getResult().equals("101");
															int msg = ok ? (copy ? R.string.copyed : R.string.cuted)
																	: (copy ? R.string.copyed_error : R.string.cuted_error);
															ToastUtils.showToast(context, context.getResources().getString(msg));
															dismissBottomPopwindow();
															((SelectDirectoryActivity) context).finish();
															((SelectDirectoryActivity) context).finishToCutActivity();
															((SelectDirectoryActivity) context).finishToSearchActivity();
														}
													});
													// The return keeps synchronous devices from also
													// starting a poll.
													return;
												}
												// Polling here mirrors the direct paste and uses the
												// same timer field, so a poll started by either path
												// is ended by whichever reply brings state 10 or 11.
												runOnUIThread(new Runnable() {
													@Override
													public void run() {
														if (timer == null) {
															timer = new Timer();
														}
														timer.schedule(new TimerTask() {

															@Override
															public void run() {
																nas.queryFileState(new DeviceRequestCallback() {
																	@Override
																	public void success(DeviceResponse response) {
																		String result = response.getResult();
																		if (result == null) {
																			return;
																		}
																		JSONObject json;
																		try {
																			json = new JSONObject(result);
																			final int state = json.getInt("state");
																			json.getInt("progress");
																			switch (state) {
																			case 0:
																			case 3:
																				break;
																			case 1:
																				runOnUIThread(new Runnable() {
																					@Override
																					public void run() {
																					}
																				});
																				break;

																			case 2:
																				runOnUIThread(new Runnable() {
																					@Override
																					public void run() {

																						LoadingDialog
																								.start(context,
																										context.getResources()
																												.getString(
																														R.string.pasteing))
																								.show();

																					}
																				});
																				break;
																			default:
																				switch (state) {
																				case 10:
																				case 11:
																					// Same guard as in the direct paste: a late reply
																					// after the timer was cleared does nothing.
																					if (timer == null) break;
																					timer.cancel();
																					timer = null;
																					runOnUIThread(new Runnable() {
																						@Override
																						public void run() {
																							LoadingDialog.stop();
																							if (state == 10) {
																								if (copy) {
																									ToastUtils.showToast(context,
																											context.getResources()
																													.getString(
																															R.string.copyed));
																								} else {
																									ToastUtils.showToast(context,
																											context.getResources()
																													.getString(
																															R.string.cuted));
																									// As above, only a completed move refreshes the
																									// list.
																									notifyDataSetChanged();
																								}

																							} else {
																								if (copy) {
																									ToastUtils.showToast(context,
																											context.getResources()
																													.getString(
																															R.string.copyed_error));
																								} else {
																									ToastUtils.showToast(context,
																											context.getResources()
																													.getString(
																															R.string.cuted_error));
																								}
																							}
																						}
																					});
																					runOnUIThread(new Runnable() {
																						@Override
																						public void run() {
																							dismissBottomPopwindow();
																							((SelectDirectoryActivity) context)
																									.finish();
																							((SelectDirectoryActivity) context)
																									.finishToCutActivity();
																							((SelectDirectoryActivity) context)
																									.finishToSearchActivity();
																						}
																					});
																					break;
																				default:
																					break;
																				}
																			}
																		} catch (JSONException e) {
																			e.printStackTrace();
																		}
																	}

																	@Override
																	public void exception(ApiException apiException) {
																		System.out.println(
																				"queryFileState exception->" + apiException.getMessage());
																	}

																	@Override
																	public void error(ApiError apiError) {
																		System.out.println(
																				"queryFileState error->" + apiError.getDesc());
																	}
																});
															}
														}, 1000, 2000);
													}
												});
											}

											// An exception only stops the loading dialog; the
											// picker stays open.
											@Override
											public void exception(ApiException apiException) {
												runOnUIThread(new Runnable() {
													@Override
													public void run() {
														LoadingDialog.stop();
													}
												});
											}

											@Override
											public void error(ApiError apiError) {
												// An error shows the failure toast, then stops the
												// dialog, and leaves the picker open.
												runOnUIThread(new Runnable() {
													@Override
													public void run() {

														if (copy) {
															ToastUtils.showToast(context,
																	context.getResources().getString(R.string.copyed_error));

														} else {
															ToastUtils.showToast(context,
																	context.getResources().getString(R.string.cuted_error));

														}
														LoadingDialog.stop();

													}
												});
											}
										});
									}
								});
							}
						});

						sameNameToastPopwindow.setAnimationStyle(R.style.popwindow_anim_style);
						// The outer class name is needed because the local inflated view shadows
						// the field; the popup is anchored to the bottom of the navigation
						// FlowLayout.
						sameNameToastPopwindow.showAtLocation(HLListViewFileListWithNavigationCustomBottomViewAdapter.this.view,
								Gravity.BOTTOM, 0, 0);
					}

				});
			}
		});

		return customBottomEditViewPopwindow;
	}

	@Override
	public Intent getCutToActivityIntent() {
		// Intent for CutToActivity with no extras.
		return new Intent(context, CutToActivity.class);
	}

}
