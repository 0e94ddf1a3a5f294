/*
 * Spreads one logical queue of records over numbered record stores name.0, name.1 and so on,
 * moving to the next store when the current one runs out of records or space. Readers call open
 * and then hasNext, readBytes or readInput, or use readFirst followed by readNext. Writers come
 * from createWriter, which starts a new store after the last existing one, and addRecord moves to
 * later stores when a record does not fit. Record store enumeration order is not fixed, so reopen
 * probes the first two IDs and readBytes walks a descending store backwards with cursor.
 * storeIndex, store, enumerator, atStart, ascending and cursor are shared state that each reopen
 * replaces.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreQueue {
	
	private String recordName;
	private int storeIndex;
	private RecordStore store;
	private RecordEnumeration enumerator;
	private boolean atStart;
	private boolean ascending;
	private int cursor;
	private int recordCount;
	
	/**
	 * Only the ".0" store is checked, and any exception counts as the store being absent.
	 */
	public static boolean storeExists(String name) {
		boolean exists = false;
		try {
			RecordStore.openRecordStore(name+".0", false).closeRecordStore();
			exists = true;
		} catch (Exception ex) {
			
		}
		return exists;
	}
	
	public static void deleteStores(String name) {
		try {
			// Deletion stops at the first failure, so a missing store in the numbering leaves the
			// later ones in place; at most indices 0 to 99 are tried.
			for (int i = 0; i < 100; i++)
				RecordStore.deleteRecordStore(name + "." + i);
		} catch (Exception ex) {
			
		}
	}
	
	public static RecordStoreQueue open(String name, boolean writable) throws RecordStoreException {
		RecordStoreQueue queue = new RecordStoreQueue(name);
		queue.reopen(writable);
		return queue;
	}
	
	/**
	 * When the current store is exhausted this moves to the next index and reopens it read-only. A
	 * missing store throws, which ends the queue as false. Each empty store adds one level of
	 * recursion.
	 */
	public final boolean hasNext() {
		if (ascending) {
			if (enumerator.hasNextElement()) {
				return true;
			}
		} else {
			if (cursor >= 0) {
				return true;
			} else {
				// The next store's order is probed afresh; one of a single record reads as ascending.
				ascending = true;
			}
		}
		// end of store, go to next store
		try {
			storeIndex++;
			reopen(false);
			return hasNext();
		} catch (Exception ex) {
			return false;
		}
	}
	
	public final byte[] readBytes() throws RecordStoreException {
		if (hasNext()) {
			byte[] buffer;
			
			if (ascending) {
				// On the first read the enumerator is reset (the order probe may have moved it) so
				// the first record is returned; later reads go on from there.
				if (atStart) {
					enumerator.reset();
				}
				buffer = enumerator.nextRecord();
			} else {
				// The record at cursor is reached by stepping from the start, which does not depend
				// on what previousRecordId does at the end of an enumeration.
				if (cursor > 0) {
					// For a descending store the enumeration is restarted and cursor IDs are
					// skipped. With IDs enumerated as 5, 4, 3, cursor starts at 2, so the first
					// read returns ID 3, then ID 4, then ID 5.
					enumerator.reset();
					for (int k = 0; k < cursor; k++)
						enumerator.nextRecordId();
					buffer = enumerator.nextRecord();
				} else {
					enumerator.reset();
					enumerator.nextRecordId();
					enumerator.reset();
					buffer = enumerator.nextRecord();
				}
				
				// Once cursor drops from 0 to -1, hasNext moves on to the next store.
				cursor -= 1;
			}
			atStart = false;
			return buffer;
		} else {
			return null;
		}
	}
	
	public final RecordInputStream readInput() throws RecordStoreException {
		if (!hasNext()) return null;
		byte[] record = readBytes();
		ByteArrayInputStream stream = new ByteArrayInputStream(record);
		return new RecordInputStream(stream);
	}
	
	public final RecordOutputStream openWriter() {
		return new RecordOutputStream(this, new ByteArrayOutputStream());
	}
	
	public static RecordOutputStream createWriter(String name) throws RecordStoreException {
		// determine store index
		RecordStoreQueue queue = new RecordStoreQueue(name);
		boolean found = false;
		do {
			try {
				// Indices are probed from 0 until an open fails. If name.0 and name.1 exist,
				// writing starts in a newly created name.2.
				RecordStore.openRecordStore(name + "." + queue.storeIndex, false).closeRecordStore();
				queue.storeIndex++;
			} catch (Exception ex) {
				found = true;
			}
		} while (!found);
		
		// new store
		queue.store = RecordStore.openRecordStore(name + "." + queue.storeIndex, true);
		RecordOutputStream stream = new RecordOutputStream(queue, new ByteArrayOutputStream());
		// remaining is set to the new store's free space, which the stream compares against before
		// it writes.
		stream.remaining = queue.store.getSizeAvailable();
		stream.enabled = true;
		return stream;
	}
	
	/**
	 * The next store is opened writable, which creates it if it is missing, and the stream's
	 * free-space budget is reset to that store.
	 */
	public final void rotate(RecordOutputStream stream) throws RecordStoreException {
		this.storeIndex++;
		this.reopen(true);
		stream.remaining = this.store.getSizeAvailable();
	}
	
	/**
	 * Returns the first enumerated record of the first non-empty store, starting from index 0, and
	 * attaches the queue so readNext can go on from there. An empty queue is closed before null is
	 * returned. A missing name.0 store makes open throw.
	 */
	public static StoredRecord readFirst(String recordName) throws RecordStoreException {
		RecordStoreQueue queue = open(recordName, false);
		if (queue.hasNext()) {
			byte[] rec = queue.enumerator.nextRecord();
			StoredRecord record = new StoredRecord(rec);
			record.queue = queue;
			return record;
		} else {
			try {
				queue.close();
			} catch (Exception e) {
				
			}
			return null;
		}
	}
	
	/**
	 * Each call moves to the next store and returns only its first enumerated record; any record
	 * store failure returns null.
	 */
	public final byte[] readNext() {
		try {
			storeIndex++;
			reopen(false);
			if (!hasNext()) return null;
			return enumerator.nextRecord();
		} catch (RecordStoreException e) {
			return null;
		}
	}
	
	/**
	 * Record ID 1 of store 0 is overwritten in place when it fits in the free space. Otherwise it
	 * is deleted and the new bytes are appended to the next store through addRecord, which returns
	 * a packed ID instead of 1.
	 */
	public final int replaceRecord(byte[] record) throws Exception {
		if (storeIndex != 0) {
			storeIndex = 0;
			this.reopen(false);
		}
		int size = record.length;
		if (size > store.getSizeAvailable()) {
			// size exceeded
			int capacity = store.getSize() + store.getSizeAvailable();
			if (size > capacity) {
				throw new Exception("Size too big! " + size + ">" + capacity);
			} else {
				// delete old record, continue in the next store
				store.deleteRecord(1);
				storeIndex++;
				reopen(true);
				return addRecord(record);
			}
		} else {
			// write to 1
			store.setRecord(1, record, 0, size);
			return 1;
		}
	}
	
	public final int addRecord(byte[] record) throws Exception {
		int size = record.length;
		while (size > store.getSizeAvailable()) {
			// size exceeded
			int capacity = store.getSize() + store.getSizeAvailable();
			if (size > capacity) {
				throw new Exception("Size too big! " + size + ">" + capacity);
			}
			// need new store
			storeIndex++;
			reopen(true);
		}
		int id = store.addRecord(record, 0, size);
		// The store index goes into the high 16 bits, so record 7 in store 2 becomes 2 << 16 | 7 =
		// 131079.
		id |= storeIndex << 16;
		return id;
	}
	
	public final void close() {
		try {
			enumerator.destroy();
		} catch (Exception e) {
		} try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The old enumerator and store are closed and their errors ignored, then name.storeIndex is
	 * opened. A missing store opened read-only throws RecordStoreException. atStart makes the
	 * first readBytes reset the enumerator after the probe.
	 */
	private void reopen(boolean writable) throws RecordStoreException {
		if (enumerator != null) {
			try {
				enumerator.destroy();
			} catch (Exception e) {
			}
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		store = RecordStore.openRecordStore(recordName + "." + storeIndex, writable);
		enumerator = store.enumerateRecords(null, null, false);
		atStart = true;
		// Writable stores and stores with fewer than two records skip the probe and keep the
		// previous ascending value.
		if (store.getNumRecords() > 1 && !(writable)) {
			// test sorting
			int firstId = enumerator.nextRecordId();
			int secondId = enumerator.nextRecordId();
			// store has at least 2
			ascending = firstId < secondId;
			if (!(ascending)) {
				recordCount = store.getNumRecords();
				// cursor starts at the last position, and the loop runs the enumerator to its end.
				cursor = recordCount - 1;
				while (enumerator.hasNextElement())
					enumerator.nextRecordId();
			}
		}
	}
	
	/**
	 * This constructor leaves recordName null and ascending false; only the private constructor
	 * sets up a named queue.
	 */
	public RecordStoreQueue(){
	}
	
	private RecordStoreQueue(String name){
		ascending = true;
		cursor = 0;
		recordCount = 0;
		this.recordName = name;
		this.storeIndex = 0;
	}
}
