/*
 * Serializable holder for the auto-backup flag, last backup time, delete-after-backup flag and
 * backup path list.
 */
package com.calberio.nassdk.service.backup;

import java.io.Serializable;
import java.util.List;

public class BackupConfigure implements Serializable{
	private static final long serialVersionUID = 8068141267113573770L;
	Boolean autoBackup;
	String  lastTime;
	Boolean delAfterBackup;
	List<String> backupPaths;
}
