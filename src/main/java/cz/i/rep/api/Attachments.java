package cz.i.rep.api;

import cz.i.rep.client.FileUtils;
import cz.i.rep.client.ParcelPackager;
import cz.i.rep.client.REPClient;
import cz.i.rep.client.dbs.DBException;
import cz.i.rep.client.gui.ProgressDoneIF;
import cz.i.rep.common.FolderCln;
import cz.i.rep.common.ParcelCln;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * <code>Attachments</code> represents read or write access to files to be send or received as attachments.
 * Attachments can be send delivered or received only with <code>MessageToSend</code> or <code>ReceivedMessage</code>.
 * <code>Attachments</code> can't met its own. Attachments are violently closed as <code>ReceivedMessage</code> is closed
 * or <code>MessageToSend</code> deleted.
 *
 * <p>If <code>Attachments</code> is for read only then add methods cannot be used.
 * Similarly one cannot close already closed attachment.</p>
 */
public class Attachments {
  /**
   * A read-only instance holds either a system parcel, whose single file is systemFile, or a
   * regular parcel, whose zippedFile is null when the unpacked content is not a zip. Only
   * createAttachments sets attachedFiles and sendNameFiles, so both stay null in read-only
   * instances.
   */
  private ParcelCln parcelCln;
  private File      unparcelFile   = null;
  private File      contentFile    = null;
  private ZipFile   zippedFile     = null;
  private File      systemFile     = null;
  private boolean   systemParcel;
  private boolean   writable;
  private ArrayList attachedFiles;
  private Set       sendNameFiles;

  /**
   * Parses <code>file</code> as a envelope parcel <code>Attachements</code> to list.
   * @param parcel parcel, which should be parsed
   * @return Parsed enveloved parcels.
   * @throws RKAException When parcel cannot be parsed correctly or it not exists.
   */
  public static Attachments parseFromParcel(ParcelCln parcel) throws RKAException {
    Attachments result = new Attachments();
    result.writable = false;

    ParcelPackager parcelPackager = ParcelPackager.getInstance();

    // obtain content file from database
    result.parcelCln = parcel;
    // The inner try blocks catch every Exception themselves, so this outer catch only sees a
    // DBException from getContentFile.
    try {
      result.contentFile = FolderCln.getContentFile(parcel.id);

      if (parcel.isRegular()) {
        // user parcel
        result.systemParcel = false;
        // extract signed content file to the zip file
        try {
          result.unparcelFile = parcelPackager.unpackParcel(
              parcel,
              result.contentFile,
              false,
              parcel.getHas3Signatures(),
              new ProgressDoneIF() {
                // Unpack progress is not reported anywhere.
                public void progressDone(final String status, final int progress) {
                }
              },
              null
          );
          // open zip file, try maybe the parcel is not zipped (but it fails with exception)
          try {
            // A ZipException means the unpacked content is not a zip. zippedFile then stays null
            // and the parcel reports zero attachments. Any other IOException here goes to the
            // catch below.
            result.zippedFile = new ZipFile(result.unparcelFile);
          }
          catch (ZipException e) {
            result.zippedFile = null;
          }

        }
        catch (Exception e) {
          throw new RKAException(RKAException.ERR_READ_ATTCH, new Object [] {"can't unpack parcel"}, e);
        }
      }
      else {
        // system parcel
        result.systemParcel = true;

        // extract signed content file to the xml file
        try {
          // Only the bare file name is stored. In the monolithic client the copy placed in the DB
          // folder below has that same name.
          parcel.signedContentFile = result.contentFile.getName();
          if (!Utils.isEnterprise()) {
            // copy signed content file to repository
            FileUtils.copy(
                result.contentFile,
                new File(REPClient.getInstance().getDBFolder(), result.contentFile.getName())
            );
          }
          // The copy and the content file are removed only after unpacking has returned. After
          // that, systemFile is the only file left for close to delete.
          result.systemFile = parcelPackager.unpackSystemParcel(null, parcel, parcel.getHas3Signatures());
          if (!Utils.isEnterprise()) {
            // delete signed content file from repository
            new File(REPClient.getInstance().getDBFolder(), result.contentFile.getName()).delete();
          }
          result.contentFile.delete();
        }
        catch (Exception e) {
          throw new RKAException(RKAException.ERR_READ_ATTCH, new Object [] {"can't unpack system parcel"}, e);
        }
      }

      return result;
    }
    catch (DBException e) {
      throw new RKAException(RKAException.ERR_READ_ATTCH, new Object [] {"could not get parcel from folder"}, e);
    }
  }


  /**
   * Creates zip file containing all attachments and body of parcel <code>p</code>
   * @param parcel A parcel for building
   * @return File containing parcel from <code>p</code>
   */
  File buildFromParcel(ParcelCln parcel) throws IOException, RKAException {
    // file containing attachments in zip structure
    File zipFile = FileUtils.createTempFile();

    ZipOutputStream out = null;
    InputStream in = null;
    try {
      out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
      out.setMethod(ZipOutputStream.DEFLATED);

      ZipEntry entry = null;

      // write message body
      entry = new ZipEntry("$body.txt");
      // The body always comes first, under "$body.txt", ahead of the attachments.
      out.putNextEntry(entry);
      // getBytes() uses the platform default charset, so a reader must decode the body with the
      // same charset.
      out.write(parcel.mailMessage.getBytes());

      // write entries (attchments)
      for (int i = 0; i < size(); i++) {
        // Each attachment is copied in chunks of up to 1000 bytes, under the name getName reports
        // for it.
        in = getInputStream(getName(i));
        entry = new ZipEntry(getName(i));
        out.putNextEntry(entry);
        byte [] b = new byte [1000];
        int lengthRead;
        while ((lengthRead = in.read(b, 0, 1000)) != -1) {
          out.write(b, 0, lengthRead);
        }
        in.close();
      }

      out.close();
      return zipFile;
    }
    catch (IOException e) {
      // The streams are closed and the partly written temp file removed before the IOException
      // is rethrown.
      try {
        if (in != null) in.close();
        if (out != null) out.close();
      }
      catch (IOException e2) {
      }
      FileUtils.deleteFile(zipFile);
      throw e;
    }
  }


  /**
   * Create attachments to send.
   * Add files using <code>add</code> method.
   */
  public static Attachments createAttachments() {
    Attachments result = new Attachments();
    result.writable = true;
    result.attachedFiles = new ArrayList();
    result.sendNameFiles = new HashSet();
    return result;
  }


  /**
   * Add file to send. No file with same name can be added. Used only for send attachments.
   *
   * @param fileName Filename. Must be exist.
   * @throws RKAException file dont exists or same file name is present.
   */
  public void add(String fileName) throws RKAException, IOException {
    if (!writable) {
      throw new RKAException(RKAException.ERR_READ_ONLY);
    }

    File file = new File(fileName);
    // Existence is checked only here. A file deleted after this call fails later, in
    // getInputStream.
    if (!file.exists()) {
      throw new RKAException(RKAException.ERR_FILE_NOT_EXIST, new String [] {file.getCanonicalPath()});
    }

    // Names must be unique by base name only, because that name is used both for lookup and as the
    // zip entry name. For example, /a/x.txt and /b/x.txt clash. A rejected file is not added to
    // the list.
    if (!sendNameFiles.add(file.getName())) {
      throw new RKAException(RKAException.ERR_FILE_DUPLICITY, new String [] {file.getCanonicalPath()});
    }

    attachedFiles.add(file);
  }


  /**
   * Gets stream to read this attachment.
   * @param name Filename.
   * @return Input stream. Null if file don't exists.
   * @throws RKAException When desired file don't present or archive cannnot be opened.
   */
  public InputStream getInputStream(String name) throws RKAException {
    InputStream result = null;

    // If no attached file matches, result stays null. The caller must close the returned stream.
    if (writable) {
      for (int i = 0; i < size(); i++) {
        File file = (File)attachedFiles.get(i);
        if (file.getName().equals(name)) {
          try {
            result = new FileInputStream(file);
          }
          catch (FileNotFoundException e) {
            throw new RKAException(RKAException.ERR_ATTCH_INDEX, e);
          }
        }
      }
    }
    else {
      // The name is ignored here; the single system file is always returned.
      if (systemParcel) {
        // system parcel
        try {
          result = new FileInputStream(systemFile);
        }
        catch (FileNotFoundException e) {
          throw new RKAException(RKAException.ERR_ATTCH_INDEX, e);
        }
      } else {
        // for normal parcels
        if (zippedFile != null) {
          ZipEntry entry = zippedFile.getEntry(name);
          try {
            if (entry != null) result = zippedFile.getInputStream(entry);
          }
          catch (IOException e) {
            throw new RKAException(RKAException.ERR_READ_ATTCH, new Object [] {e.getMessage()}, e);
          }
        }
      }
    }
    return result;
  }


  /**
   * Get number of attachments.
   * @return number of attachments. Zero is the minimal value (body has no atatchment).
   */
  public int size() {
    // A system parcel always counts as one attachment, even though getName returns null for it.
    if (writable) {
      return attachedFiles.size();
    } else  if (systemParcel) {
      return 1; // system parcel contains a single file
    } else {
      // normal parcel
      // zero is returned if there is no zip
      return zippedFile == null ? 0 : zippedFile.size();
    }
  }


  /**
   * Gets filename of attachment.
   * @param index Index of attachment.
   * @return Filename. Null is returned for a system parcel or when there is no attachment.
   */
  public String getName(int index) throws RKAException {
    if (writable) {
      if (index < 0 || index >= size()) throw new RKAException(RKAException.ERR_ATTCH_INDEX);
      File file = (File)attachedFiles.get(index);
      return file.getName();
    }
    else {
      if (systemParcel) {
        // system parcel
        if (index != 0) throw new RKAException(RKAException.ERR_ATTCH_INDEX);
        return null;
      }
      else {
        // normal parcels
        if (zippedFile != null) {
          // The enumeration starts over on every call, so looking up index n walks through n+1
          // entries.
          Enumeration entries = zippedFile.entries();
          ZipEntry entry = null;
          for(int i = 0; i <= index; i++) {
            if (entries.hasMoreElements() == false) {
              throw new RKAException(RKAException.ERR_ATTCH_INDEX);
            }
            entry = (ZipEntry) entries.nextElement();
          }
          return entry.getName();
        }
        else
          return null; // there is no attach
      }
    }
  }


  /**
   * Close this attachment. Should be called every time attachment data are no more need.
   */
  public void close() throws RKAException {
    try {
      // The zip is closed before its underlying unparcelFile is deleted below. If closing fails,
      // the exception is thrown before any file is deleted.
      if (zippedFile != null)
        zippedFile.close();
    }
    catch (IOException e) {
      throw new RKAException(RKAException.ERR_ATTCH_CLOSE, e);
    }

    // cleaning files
    if (parcelCln != null)
      FileUtils.deleteFile(parcelCln.signedContentFileForForward);
    FileUtils.deleteFile(contentFile);
    FileUtils.deleteFile(unparcelFile);
    FileUtils.deleteFile(systemFile);
  }
}
