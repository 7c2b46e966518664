/*
 * Builds new FolderCln objects for the three fixed folders, pairing each FolderCln id constant
 * with its name. Nothing is read from the store, although the signatures declare DBException.
 */
package cz.i.rep.common;

import cz.i.rep.client.dbs.DBException;

/**
 * The default folders of the box.
 */
public class MailBoxCln {

    public static FolderCln getDefaultFolderInbox() throws DBException {
        return new FolderCln(FolderCln.INBOX, "INBOX"); //$NON-NLS-1$
    }

    public static FolderCln getDefaultFolderSent() throws DBException {
        return new FolderCln(FolderCln.SENT, "SENT"); //$NON-NLS-1$
    }

    public static FolderCln getDefaultFolderToSend() throws DBException {
        return new FolderCln(FolderCln.TOSEND, "TOSEND"); //$NON-NLS-1$
    }
}
