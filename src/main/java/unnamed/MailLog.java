package unnamed;

import java.util.Date;

import javax.microedition.rms.RecordStore;

import main.CYahooMailClient;

public class MailLog
{
    public static int nextRecordIndex;
    public static int recordCount;
    
    static {
        // -1 stays in both fields if the store cannot be opened.
        MailLog.nextRecordIndex = -1;
        MailLog.recordCount = -1;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore("mail_log", true);
            if (open.getNumRecords() == 0) {
                // First run: record 1 is created holding "2", the first log slot.
                final byte[] bytes = "2".getBytes();
                open.addRecord(bytes, 0, bytes.length);
                MailLog.nextRecordIndex = 2;
            }
            else {
                MailLog.nextRecordIndex = Integer.parseInt(new String(open.getRecord(1)));
            }
            // Record 1 holds the pointer, so it is not counted.
            MailLog.recordCount = open.getNumRecords() - 1;
        }
        catch (Exception ex2) {}
        finally {
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    public static void logException(final String str, final Throwable t) {
        writeLog(System.currentTimeMillis(), "[EXC]", new StringBuffer().append(str).append(": ").append(t.getClass()).append(" ").append(t.getMessage()).toString(), null);
    }
    
    public static void logHttp(final String s, final String s2) {
        writeLog(System.currentTimeMillis(), "[HTTP]", s, s2);
    }
    
    // Record 1 holds the index of the next record to write; records 2..201 form a ring buffer.
    private static void writeLog(final long n, final String s, final String s2, final String s3) {
        if (CYahooMailClient.logMode == 0) {
            String s4 = s2;
            if (s3 != null) {
                final int index = s2.indexOf(s3);
                String substring = s2;
                if (index >= 0) {
                    substring = s2.substring(0, index);
                }
                s4 = substring;
            }
            final String string = new Date(n).toString();
            String s5;
            if ((s5 = new StringBuffer().append(string).append(": ").append(s).append(" ").append(s4).toString()).length() > 131) {
                s5 = s5.substring(0, 131);
            }
            RecordStore open = null;
            synchronized (MailLog.class) {
                try {
                    open = RecordStore.openRecordStore("mail_log", false);
                    final byte[] bytes = s5.getBytes();
                    // Once 200 entries exist the oldest slot is overwritten instead of added.
                    if (MailLog.recordCount == 200) {
                        open.setRecord(MailLog.nextRecordIndex, bytes, 0, bytes.length);
                    }
                    else {
                        open.addRecord(bytes, 0, bytes.length);
                        ++MailLog.recordCount;
                    }
                    // The pointer wraps from 201 back to 2 and is saved after every write.
                    if (++MailLog.nextRecordIndex > 201) {
                        MailLog.nextRecordIndex = 2;
                    }
                    final byte[] bytes2;
                    open.setRecord(1, bytes2 = Integer.toString(MailLog.nextRecordIndex).getBytes(), 0, bytes2.length);
                }
                catch (Exception ex) {}
                finally {
                    if (open != null) {
                        try {
                            open.closeRecordStore();
                        }
                        catch (Exception ex2) {}
                    }
                }
            }
        }
    }
}
