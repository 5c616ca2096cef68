/*
 * Records a confirmed terminal operation (terminal id, slip number, response status). Static
 * helpers keep a LinkedList of these records without duplicates by equals, and Java serialization
 * saves either one record or the whole list. The single record lives in cod.dat under dataFolder,
 * which defaults to the current folder and can be changed with setFilePath; the list goes to a
 * file the caller passes. Lookups and removal walk the list from its newest end.
 */
package ru.galtatra.connector.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class ConfirmOperationData implements Serializable {

	private static Log logger = Log.getInstance();

	public static final String FILE_NAME = "cod.dat";

	/**
	 * Static, so it is not serialized with records; a null value is replaced by the current folder
	 * on the next load or save.
	 */
	private static File dataFolder = new File(Utils.getCurrentFolder());

	public String terminalID;
	public String slipNumber;
	public String termResponseStatus;

	/**
	 * A null or empty terminal id becomes the text "null" and a null or empty slip number becomes
	 * "0", so neither field is null after construction; the status is stored as given.
	 */
	public ConfirmOperationData(String _TerminalID, String _SlipNumber, String _TerminalResponceStatus) {
		if (Utils.isNullOrEmpty(_TerminalID)) {
			terminalID = "null";
		} else {
			terminalID = _TerminalID;
		}
		if (Utils.isNullOrEmpty(_SlipNumber)) {
			slipNumber = "0";
		} else {
			slipNumber = _SlipNumber;
		}
		termResponseStatus = _TerminalResponceStatus;
	}

	public static ConfirmOperationData getLast(LinkedList<ConfirmOperationData> listConfirm) {
		if (listConfirm != null) {
			// An empty list throws NoSuchElementException from LinkedList.getLast.
			return listConfirm.getLast();
		} else {
			return null;
		}
	}

	public static ConfirmOperationData getLast(LinkedList<ConfirmOperationData> listConfirm, String terminalID) {
		if (listConfirm != null) {
			// Walks from newest to oldest and returns the newest match: with records for t1, t2,
			// t1 in that order, "t1" gives the third. A null id matches nothing here; a null or
			// empty id with no match falls back to the newest record.
			Iterator<ConfirmOperationData> iterator = listConfirm.descendingIterator();
			while (iterator.hasNext()) {
				ConfirmOperationData currentConfirm = iterator.next();
				if (currentConfirm.terminalID != null && currentConfirm.terminalID.equals(terminalID)) {
					return currentConfirm;
				}
			}
			if (!listConfirm.isEmpty() && (terminalID == null || terminalID.isEmpty())) {
				return listConfirm.getLast();
			}
		}
		return null;
	}

	public static boolean addLast(LinkedList<ConfirmOperationData> listConfirm, ConfirmOperationData add) {
		if (listConfirm != null) {
			// Returns true only when no equal record was found and add was appended at the end; a
			// null list gives false.
			Iterator<ConfirmOperationData> iterator = listConfirm.descendingIterator();
			boolean finded = false;
			while (iterator.hasNext()) {
				ConfirmOperationData currentConfirm = iterator.next();
				if (currentConfirm.equals(add)) {
					finded = true;
				}
			}
			if (!finded) {
				listConfirm.offer(add);
				return true;
			}
		}
		return false;
	}

	public static void deleteLast(LinkedList<ConfirmOperationData> listConfirm, ConfirmOperationData cod) {
		if (listConfirm != null && !listConfirm.isEmpty() && cod != null) {
			// Removes every record equal to cod, not only the newest, and also drops any null
			// entries it meets.
			Iterator<ConfirmOperationData> iterator = listConfirm.descendingIterator();
			while (iterator.hasNext()) {
				ConfirmOperationData i = iterator.next();
				if (i != null) {
					if (i.equals(cod))
						iterator.remove();
				} else {
					iterator.remove();
				}
			}
		}
	}

	public static void setFilePath(File file) {
		// A null folder is replaced by the current folder on the next load or save, but
		// deleteConfirmOperation then does nothing.
		dataFolder = file;
		logger.e("Confirm Data setFilePath = " + dataFolder);
	}

	private static void setDefaultFilePath() {
		if (dataFolder == null) {
			dataFolder = new File(Utils.getCurrentFolder());
		}
	}

	private static File getDataFile() {
		return new File(dataFolder.getPath() + File.separator + FILE_NAME);
	}

	// Загрузить данные из файла
	public static ConfirmOperationData loadConfirmOperation() {
		// Returns null when the file is missing, cannot be read or holds an object of another
		// type; read errors are only logged.
		ConfirmOperationData cod = null;
		setDefaultFilePath();
		if (dataFolder != null) {
			File file = getDataFile();
			if (file.exists()) {
				try (FileInputStream fis = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(fis)) {
					Object obj = ois.readObject();
					if (obj instanceof ConfirmOperationData) {
						cod = (ConfirmOperationData) obj;
					}
					logger.e("cod is " + cod);
				} catch (IOException | ClassNotFoundException e) {
					logger.e(e.getMessage(), e);
				}
			}
		}
		return cod;
	}

	public static void deleteConfirmOperation() {
		if (dataFolder != null) {
			File file = getDataFile();
			if (file.exists()) {
				file.delete();
			}
		}
	}

	// Сохранить данные в файл
	public static void saveConfirmOperation(ConfirmOperationData cod) {
		setDefaultFilePath();
		if (dataFolder != null && cod != null) {
			File file = getDataFile();
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				// The file is overwritten, so it holds only the last saved record; the outer catch
				// covers createNewFile and the close in finally.
				ObjectOutputStream os = null;
				try {
					os = new ObjectOutputStream(new FileOutputStream(file, false));
					os.writeObject(cod);
				} catch (IOException e) {
					logger.e(e.getMessage(), e);
				} finally {
					if (os != null) {
						os.close();
					}
				}
			} catch (IOException e) {
				logger.e(e.getMessage(), e);
			}
		}
	}

	/**
	 * Entries not already present (by equals) are appended in file order. A wrong object type
	 * raises ClassCastException, which the outer catch logs.
	 */
	public static void loadConfirms(File file, LinkedList<ConfirmOperationData> listConfirm) {
		logger.v("loadConfirms");
		try {
			if (file.exists()) {
				logger.v("load data from file, file exists");
				try (FileInputStream fis = new FileInputStream(file)) {
					// Checking available first skips an empty file, such as the one saveConfirms
					// leaves for an empty list, because ObjectInputStream fails with EOFException
					// on a stream with no header.
					if (fis.available() > 0) {
						try (ObjectInputStream ois = new ObjectInputStream(fis)) {
							LinkedList<ConfirmOperationData> listData = (LinkedList<ConfirmOperationData>) ois
									.readObject();
							Iterator<ConfirmOperationData> iterator = listData.iterator();
							while (iterator.hasNext()) {
								ConfirmOperationData data = iterator.next();
								if (!listConfirm.contains(data)) {
									listConfirm.offer(data);
								}
								// Logs each record read from the file, including duplicates that
								// were not added.
								logger.v("TID = " + data.terminalID + " num = " + data.slipNumber + " status = "
										+ data.termResponseStatus);
							}
						} catch (IOException e) {
							logger.e(e.getMessage(), e);
						}
					} else {
						logger.v("file is empty");
					}
				} catch (IOException e) {
					logger.e(e.getMessage(), e);
				} catch (
						NullPointerException e) {
					logger.e(e.getMessage(), e);
				}
			} else {
				logger.v("loadDataFromFile file don`t exists");
			}
		} catch (Exception e) {
			logger.e(e.getMessage(), e);
		}
	}

	public static void saveConfirms(File file, LinkedList<ConfirmOperationData> listConfirm) {
		logger.v("saveConfirms");
		try {
			if (!file.exists()) {
				logger.v("create file");
				file.createNewFile();
			}
			// An empty list empties the file, which loadConfirms reads as an empty list.
			if (!listConfirm.isEmpty()) {
				// Only logs, newest first; the list is then written as one object that replaces
				// the file's content.
				Iterator<ConfirmOperationData> iterator = listConfirm.descendingIterator();
				while (iterator.hasNext()) {
					ConfirmOperationData data = iterator.next();
					logger.v("TID = " + data.terminalID + " num = " + data.slipNumber + " status = "
							+ data.termResponseStatus);
				}
				try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file, false))) {
					if (objectOutputStream != null) {
						objectOutputStream.writeObject(listConfirm);
						logger.v("save to file");
					}
				} catch (IOException e) {
					logger.e(e.getMessage(), e);
				}
			} else {
				new FileOutputStream(file, false).close();
			}
		} catch (NullPointerException|IOException e) {
			logger.e(e.getMessage(), e);
		}
	}

	@Override
	public String
	toString() {
		return "Terminal: " + terminalID + " Response: " + termResponseStatus + " Slip: " + slipNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ConfirmOperationData that = (ConfirmOperationData) o;
		// Compares each field null-safely; addLast, deleteLast and loadConfirms rely on this to
		// treat records as the same.
		if (this.terminalID != null ? !this.terminalID.equals(that.terminalID) : that.terminalID != null) {
			return false;
		}
		if (this.slipNumber != null ? !this.slipNumber.equals(that.slipNumber) : that.slipNumber != null) {
			return false;
		}
		return this.termResponseStatus != null ? this.termResponseStatus.equals(that.termResponseStatus)
				: that.termResponseStatus == null;
	}
}
