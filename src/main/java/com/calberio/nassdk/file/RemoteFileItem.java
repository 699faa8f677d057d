/*
 * Represents a file or directory on a NasDevice and sends listing, mkdir, delete, rename and
 * transfer requests to the device, keeping only path, directory flag, size and mtime locally.
 * Device replies arrive through DeviceRequestCallback; the callback variants relay them to
 * ActionCallBack, while listFiles() polls a volatile flag until the reply lands or a timeout
 * passes. Listings parse a JSON array of entries with name, type, size and mtime into child
 * RemoteFileItems that keep this item as parent. Each stream is tied to a random numeric id shared
 * with the device request that starts the transfer.
 */
package com.calberio.nassdk.file;

import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.remotefile2.FTInputStream;
import com.calberio.nassdk.remotefile2.FTOutputStream;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.user.api.UserApiImpl;
import com.calberio.utils.ThreadManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFileItem extends FileItem implements Serializable {

	private static final long serialVersionUID = -6077316365572455337L;

	/**
	 * Defaults to true, so an item built without a type flag, such as a child from getChildItem,
	 * is treated as a directory.
	 */
	boolean isDir = true;

	/**
	 * Written by the device callback and read by the polling loop in listFiles(), hence volatile.
	 * It is reset at the start of each listFiles() call.
	 */
	volatile boolean isRecved = false;

	/**
	 * Counts 100 ms polls; the loop gives up at 100.
	 */
	int recveTimeOut = 0;

	NasDevice nas;
	FTOutputStream outputStream = null;
	FTInputStream inputStream = null;

	public RemoteFileItem(String file, NasDevice nas) {
		super();
		// A path that does not begin with "/" leaves path and nas unset.
		if (file != null && file.startsWith("/")) {
			this.path = file;
			this.isDir = true;
			this.nas = nas;
		}
	}

	public RemoteFileItem(String file, boolean isDir, NasDevice nas) {
		super();
		if (file != null && file.startsWith("/")) {
			this.path = file;
			this.isDir = isDir;
			this.nas = nas;
		}
	}

	public RemoteFileItem(String file, boolean isDir, NasDevice nas, long mtime,
			long size) {
		super();
		if (file != null && file.startsWith("/")) {
			this.path = file;
			this.isDir = isDir;
			this.nas = nas;
			// The supplied mtime is multiplied by 1000 before storage, the same scaling applied to
			// mtime values parsed from listings; for example, 1700 becomes 1700000.
			this.setMtime(mtime * 1000);
			this.setSize(size);
		}
	}

	public NasDevice getNas() {
		return nas;
	}

	public void setNas(NasDevice nas) {
		this.nas = nas;
	}

	public void listFiles(final ActionCallBack acb) {
		// The cache is always cleared, so this variant always asks the device. Results reach the
		// caller only through acb; the value returned by syncNetwork is discarded.
		list.clear();

		final RemoteFileItem item = this;
		List list = (List) ThreadManager.syncNetwork(new Callable<List>() {

			@Override
			public List call() throws Exception {
				nas.fileList(path, new DeviceRequestCallback() {
					@Override
					public void success(DeviceResponse deviceResponse) {
						// onProcessing fires only once a reply arrives. Entries are then appended
						// straight into the shared list, so the list fills while parsing.
						acb.onProcessing(null);
						try {
							JSONArray stoneArr = new JSONArray(
									deviceResponse.getResult());
							for (int i = 0; i < stoneArr.length(); i++) {
								JSONObject stoneJson = stoneArr
										.getJSONObject(i);
								String name = stoneJson.getString("name");
								String tpath = path;
								// Joins with a single slash: path "/music" and name "a.mp3" give
								// "/music/a.mp3", and path "/" gives "/a.mp3".
								if (!path.endsWith("/"))
									tpath += "/";
								tpath += name;
								FileItem fileItem = null;

								// Type 0 marks a directory and type 1 a file.
								int type = stoneJson.getInt("type");
								if (type == 0)
									fileItem = new RemoteFileItem(tpath, true,
											nas);
								else if (type == 1)
									fileItem = new RemoteFileItem(tpath, false,
											nas);

								fileItem.setParent(item);
								if (stoneJson.has("size"))
									fileItem.setSize(stoneJson.getLong("size"));
								if (stoneJson.has("mtime"))
									fileItem.setMtime(stoneJson
											.getLong("mtime") * 1000);
								RemoteFileItem.this.list.add(fileItem);
							}

						} catch (JSONException e1) {
							e1.printStackTrace();
							// The partly filled list is emptied so that no half-parsed listing
							// stays cached.
							RemoteFileItem.this.list.clear();
							acb.onException(null);
							return;
						}
						// A JSON parse error is reported through onException, so onFinished
						// receives only a fully parsed list.
						acb.onFinished(RemoteFileItem.this.list);
					}

					@Override
					public void exception(ApiException apiException) {
						acb.onException(apiException);
					}

					@Override
					public void error(ApiError apiError) {
						// ApiError details are not passed on; the caller sees onException(null).
						acb.onException(null);
					}
				});

				return RemoteFileItem.this.list;
			}
		});

	}

	public void getSize(ActionCallBack acb) {
		acb.onFinished(getSize());
	}

	@Override
	public void isDir(ActionCallBack acb) {
		acb.onFinished(isDir());
	}

	@Override
	public void exist(ActionCallBack acb) {
		acb.onFinished(exist());
	}

	@Override
	public void mkDirs(final String dirName, final ActionCallBack acb) {

		ThreadManager.syncNetwork(new Callable<String>() {

			@Override
			public String call() throws Exception {

				nas.mkDir(path, dirName, new DeviceRequestCallback() {
					@Override
					public void success(DeviceResponse deviceResponse) {
						acb.onFinished(deviceResponse);
					}

					@Override
					public void exception(ApiException apiException) {
						acb.onException(apiException);
					}

					@Override
					public void error(ApiError apiError) {
						acb.onException(null);
					}
				});
				return null;
			}
		});
	}

	@Override
	public void detele(final ActionCallBack acb) {

		ThreadManager.syncNetwork(new Callable<String>() {

			@Override
			public String call() throws Exception {

				nas.deleteFile(path, new DeviceRequestCallback() {

					@Override
					public void success(DeviceResponse deviceResponse) {
						acb.onFinished(deviceResponse);
					}

					@Override
					public void exception(ApiException apiException) {
						acb.onException(apiException);
					}

					@Override
					public void error(ApiError apiError) {
						acb.onException(null);
					}
				});
				return null;
			}

		});

	}

	@Override
	public void rename(String name, final ActionCallBack acb) {
		String dest = null;
		// Builds the destination by cutting the current name off the end of the path and appending
		// the new one, e.g. "/a/old.txt" becomes "/a/new.txt". For a path with a trailing slash
		// such as "/a/b/", getName() returns "b", the check fails, and dest is passed on as null.
		if (getPath().endsWith(getName())) {
			String tpath = getPath().substring(0,
					getPath().length() - getName().length());
			dest = tpath + name;
		}
		nas.renameFile(getPath(), dest, new DeviceRequestCallback() {

			@Override
			public void success(DeviceResponse deviceResponse) {
				acb.onFinished(deviceResponse);
			}

			@Override
			public void exception(ApiException apiException) {
				acb.onException(apiException);
			}

			@Override
			public void error(ApiError apiError) {
				acb.onException(null);
			}
		});
	}

	@Override
	public void rename(String name) {
		String dest = null;
		if (getPath().endsWith(getName())) {
			String tpath = getPath().substring(0,
					getPath().length() - getName().length());
			dest = tpath + name;
		}
		nas.renameFile(getPath(), dest, new DeviceRequestCallback() {

			@Override
			public void success(DeviceResponse deviceResponse) {

			}

			@Override
			public void exception(ApiException apiException) {

			}

			@Override
			public void error(ApiError apiError) {

			}
		});
	}

	@Override
	public void lastModified(ActionCallBack acb) {
		// Reports the cached mtime without asking the device.
		acb.onFinished(getMtime());
	}

	@Override
	public void mkSubDirs(String subDirName, ActionCallBack acb) {
	}

	@Override
	public void forceListFiles(ActionCallBack acb) {

	}

	@Override
	public void moveTo(LocalFileItem localFileItem, ActionCallBack acb) {
	}

	@Override
	public void moveTo(String destDirectory, ActionCallBack acb) {
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long lastModified() {
		return getMtime();
	}

	@Override
	public synchronized List<FileItem> listFiles() {
		// Resets the reply flag and poll counter before the cache check, so each call starts a
		// fresh wait.
		isRecved = false;
		recveTimeOut = 0;
		if (!list.isEmpty()) {
			return list;
		}

		final RemoteFileItem item = this;
		List list = (List) ThreadManager.syncNetwork(new Callable<List>() {

			@Override
			public List call() throws Exception {
				RemoteFileItem.this.list.clear();
				// Entries go into a separate list that is merged only when the reply arrived in
				// time, so the cache is untouched on timeout.
				final List<FileItem> recvList = new ArrayList<FileItem>();
				nas.fileList(path, new DeviceRequestCallback() {
					@Override
					public void success(DeviceResponse deviceResponse) {
						System.out.println(" file list -> "
								+ deviceResponse.getResult());
						try {
							JSONArray stoneArr = new JSONArray(
									deviceResponse.getResult());
							for (int i = 0; i < stoneArr.length(); i++) {
								JSONObject stoneJson = stoneArr
										.getJSONObject(i);
								String name = stoneJson.getString("name");
								String tpath = path;
								if (!path.endsWith("/"))
									tpath += "/";
								tpath += name;
								FileItem fileItem = null;

								int type = stoneJson.getInt("type");
								if (type == 0)
									fileItem = new RemoteFileItem(tpath, true,
											nas);
								else if (type == 1)
									fileItem = new RemoteFileItem(tpath, false,
											nas);

								fileItem.setParent(item);
								if (stoneJson.has("size"))
									fileItem.setSize(stoneJson.getLong("size"));
								if (stoneJson.has("mtime"))
									fileItem.setMtime(stoneJson
											.getLong("mtime") * 1000);
								recvList.add(fileItem);
							}

						} catch (JSONException e1) {
							// On a parse error the reply still counts as received, so entries
							// parsed before the bad one are merged into the cache.
							e1.printStackTrace();
						}
						isRecved = true;

					}

					@Override
					public void exception(ApiException apiException) {
						// A failure reply ends the wait with recvList empty, which leaves the list
						// empty so the next call asks again.
						isRecved = true;
					}

					@Override
					public void error(ApiError apiError) {
						isRecved = true;
					}
				});

				// wait up to about 10 seconds for the device reply
				while (!isRecved) {
					// After the limit is reached, list is returned as it stands, and a later
					// reply does not change it.
					if (recveTimeOut >= 100) {
						break;
					}
					Thread.sleep(100);
					recveTimeOut++;
				}
				if (isRecved)
					RemoteFileItem.this.list.addAll(recvList);
				return RemoteFileItem.this.list;
			}
		});

		// Returns the shared list field directly; syncNetwork's return value is not used.
		return this.list;
	}

	@Override
	public boolean isDir() {
		return isDir;
	}

	@Override
	public String getName() {
		// Strips one trailing slash before taking the last segment: "/a/b/" and "/a/b" both give
		// "b", while "/" gives "/". The result is also stored in the inherited name field.
		if (path != null) {
			if (path.equals("/")) {
				name = path;
			} else {
				String tPath = path;
				if (path.endsWith("/")) {
					tPath = path.substring(0, path.length() - 1);
				}
				int p = tPath.lastIndexOf("/");
				name = tPath.substring(p + 1);
			}
		}
		return name;
	}

	@Override
	public String getRelativePath() {
		return path;
	}

	@Override
	public boolean exist() {
		// Reports true without asking the device.
		return true;
	}

	@Override
	public void listFiles(ActionCallBack acb, boolean useCache) {
		// A non-empty cached list is returned directly; otherwise the always-refreshing
		// listFiles(acb) runs.
		if (useCache && !list.isEmpty()) {
			acb.onFinished(list);
			return;
		}
		listFiles(acb);
	}

	@Override
	public void mkDirs() {

	}

	@Override
	public OutputStream getOutputStream() {
		// Returns the stream created by the three-argument overload, or null if none has been made
		// yet.
		return outputStream;
	}

	/**
	 * An open stream is reused, and in that case the arguments are ignored. A new stream gets a
	 * random id from 0 to 9999, shared by the uploadFile request and the stream.
	 */
	public OutputStream getOutputStream(String randomid, String name, long len) {
		if (outputStream == null || outputStream.isClosed()) {
			// The uploadFile request is sent before the stream is created. Its reply only prints
			// on success, and failures are ignored.
			int id = new Random().nextInt(10000);
			getNas().uploadFile(getPath(), name, id, randomid, len, new DeviceRequestCallback() {

				@Override
				public void success(DeviceResponse deviceResponse) {
					System.out.println("success!!!");

				}

				@Override
				public void exception(ApiException apiException) {
				}

				@Override
				public void error(ApiError apiError) {
				}
			});
			outputStream = new FTOutputStream(UserApiImpl.getInstance()
					.getUserInfo().getUserId(), getNas().getSysId(), id,
					getPath(), name, randomid, len);
		}
		return outputStream;
	}

	@Override
	public InputStream getInputStream() {
		// Each call picks a new id from 0 to 9999.
		int id = new Random().nextInt(10000);
		return getInputStream(id);
	}

	public InputStream getInputStream(int id) {
		// Unlike the output stream, an already open input stream is not handed back: that case
		// returns null. Only a missing or closed stream leads to a new playFile request.
		if (inputStream == null || inputStream.isClosed()) {
			getNas().playFile(getPath(), id, new DeviceRequestCallback() {

				@Override
				public void success(DeviceResponse deviceResponse) {
					System.out.println("success!!!");

				}

				@Override
				public void exception(ApiException apiException) {
				}

				@Override
				public void error(ApiError apiError) {
				}
			});
			try {
				// The expected length comes from the cached getSize() value, which is set by a
				// listing or by the five-argument constructor.
				inputStream = new FTInputStream(UserApiImpl.getInstance()
						.getUserInfo().getUserId(), getNas().getSysId(), id,
						getPath(), getSize());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
		return inputStream;
	}

	@Override
	public void detele() {
		// Sends the delete request and ignores the reply, so the caller gets no sign of success or
		// failure.
		ThreadManager.syncNetwork(new Callable<String>() {

			@Override
			public String call() throws Exception {

				nas.deleteFile(path, new DeviceRequestCallback() {

					@Override
					public void success(DeviceResponse deviceResponse) {
					}

					@Override
					public void exception(ApiException apiException) {
					}

					@Override
					public void error(ApiError apiError) {
					}
				});
				return null;
			}

		});

	}

	@Override
	public FileItem getChildItem(String name) {
		if (isFile())
			return null;

		// Avoids a double slash when this path already ends in "/". The child uses the
		// two-argument constructor, so it is marked as a directory whatever it really is.
		String childPath = path.endsWith("/") ? path + name : path + "/" + name;

		FileItem childItem = new RemoteFileItem(childPath, nas);
		return childItem;
	}

}
