/*
 * Keeps the signed-in account's fields in static strings that the whole program shares, and copies
 * them to and from a record store named "mail_data". loadState reads six UTF strings in a fixed
 * order, and saveState deletes the old store and writes the same six in the same order. clearState
 * deletes that store and "_data2" and nulls most of the fields. The stream carries no field names,
 * so the read order and the write order must match field for field.
 */
package unnamed;

public final class AccountState {
    public static String accountId = "";
    public static String serverHost = "";
    public static String cookie = "";
    public static String token = "";
    public static String userName = null;
    public static String password = null;

    /**
     * Does nothing when the store is absent. Read failures are swallowed, so fields read before
     * the failure keep their new values and the rest keep their old ones.
     */
    public static final void loadState() {
        if (RecordStoreQueue.storeExists("mail_data")) {
            RecordInputStream rms;
            RecordStoreQueue recordStore = null;
            rms = null;
            try {
                recordStore = RecordStoreQueue.open("mail_data", false);
                rms = recordStore.readInput();
                userName = rms.readUTF();
                password = rms.readUTF();
                accountId = rms.readUTF();
                serverHost = rms.readUTF();
                token = rms.readUTF();
                cookie = rms.readUTF();
                rms.close();
            } catch (Exception e) {
            } finally {
                try {
                    recordStore.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public static final void saveState() {
        // Builds one asterisk per password character, so "abc" becomes "***". The static field
        // itself is overwritten with this mask, so later readers see only asterisks, and password
        // must be non-null here.
        String maskedpass = "";
        for (int i = 0; i < password.length(); i++) {
            maskedpass = new StringBuffer().append(maskedpass).append("*").toString();
        }
        password = maskedpass;
        // Deleting first makes the writer start on an empty store, so nothing from an earlier save
        // survives.
        RecordStoreQueue.deleteStores("mail_data");
        RecordStoreQueue recordStore = null;
        try {
            recordStore = RecordStoreQueue.open("mail_data", true);
            RecordOutputStream rms = recordStore.openWriter();
            rms.writeUTF(userName);
            rms.writeUTF(password);
            rms.writeUTF(accountId);
            rms.writeUTF(serverHost);
            rms.writeUTF(token);
            rms.writeUTF(cookie);
            rms.close();
        } catch (Exception ignore) {
            // A write failure ends the method quietly; the finally block still closes the store.
            return;
        } finally {
            try {
                recordStore.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static final void clearState() {
        RecordStoreQueue.deleteStores("mail_data");
        RecordStoreQueue.deleteStores("_data2");
        password = null;
        userName = null;
        accountId = null;

        serverHost = null;
        cookie = null;
    }
}
