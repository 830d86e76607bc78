/**
 * Saves and restores game state as one 150-byte record in an RMS record store named by recordName.
 * The record holds, in order, two zero-terminated strings, two 8-byte values, eleven 4-byte values
 * and one byte per gearList entry, with every number stored low byte first. storeData deletes and
 * recreates the store before writing, and getData reads the same layout back into Game and Menu
 * fields. Both return 0 on success and a negative code on failure.
 */
public class RMSHandler {

    private String recordName="PopstarRecord";

    public RMSHandler() {
    }

    /**
     * listRecordStores gives null when this MIDlet suite has no stores, which counts as not found.
     */
    public boolean recordExist() {
        String fileList[]=javax.microedition.rms.RecordStore.
            listRecordStores();
        if (fileList==null) return false;
        for (int i=0;i<fileList.length;i++) {
            if (recordName.equals(fileList[i])) return true;
        }
        return false;
    }

    /**
     * Little-endian: byte j holds bits 8j to 8j+7, so 0x0102 becomes 02 01 followed by six zero
     * bytes.
     */
    private void writeLong(byte[] buffer,int i,long value) {
        for (int j=0;j<8;j++) {
            buffer[i+j]=
            (byte)((value>>(j*8))&0xFF);
        }
    }

    /**
     * convertByte keeps each byte in 0..255 so no sign bits spread, and the cast to long before
     * shifting keeps the top bytes.
     */
    private long readLong(byte[] buffer,int i) {
        long l=0;
        for (int j=0;j<8;j++) {
            l+=(long)(Setup.convertByte(buffer[i+j]))<<
                j*8;
        }
        return l;
    }

    private void writeInt(byte[] buffer,int i,int value) {
        for (int j=0;j<4;j++) {
            buffer[i+j]=
            (byte)((value>>(j*8))&0xFF);
        }
    }

    private void writeByte(byte[] buffer,int i,byte value) {
        buffer[i]=value;
    }

    /**
     * The fourth byte shifts into the sign bit, so negative values round-trip: FF FF FF FF gives
     * 16777215 plus -16777216, which is -1.
     */
    private int readInt(byte[] buffer,int i) {
        int value=0;
        for (int j=0;j<4;j++) {
            value+=Setup.convertByte(buffer[i+j])<<(j*8);
        }
        return value;
    }

    private int readByte(byte[] buffer,int i) {
        return Setup.convertByte(buffer[i]);
    }

    /**
     * Keeps only the low 8 bits of each char and adds a closing zero, using length()+1 bytes; the
     * whole layout must fit the 150-byte buffer.
     */
    private void writeString(String value,byte[] buffer,int i) {
        for (int j=0;j<value.length();j++) {
            buffer[i++]=(byte)value.charAt(j);
        }
        buffer[i++]=(byte)0;
    }

    private String readString(byte[] buffer,int i) {
        String result="";
        while (buffer[i]!=0) {
            result=result+
                (char)(Setup.convertByte(buffer[i++]));
        }
        return result;
    }

    /**
     * Close errors are ignored because this is only called on paths that already return an error
     * code.
     */
    private void close(javax.microedition.rms.RecordStore record) {
        try {
            record.closeRecordStore();
        }
        catch (Exception e) {
        }
    }

    public int getData(Menu menu,Game game) {
        // Load: 0 for ok,
        // -2 for failing to retrieve data,
        // -3 failing to close file.
        // -4 for failing to find record
        // -11 record store not found
        // -12 Base classes for record store exception

        // -13 record store full exception

        if (recordExist()) {
            // Existence is checked first, so a missing store gives -4 rather than an exception
            // from opening without create.
            javax.microedition.rms.RecordStore record;
            try {
                record=javax.microedition.rms.RecordStore.
                    openRecordStore(recordName,false);
            }
            catch (javax.microedition.rms.
                RecordStoreNotFoundException e) {
                return -11;
            }
            catch (javax.microedition.rms.
                RecordStoreFullException e) {
                return -13;
            }
            catch (javax.microedition.rms.
                RecordStoreException e) {
                return -12;
            }

            byte[] buffer;
            try {
                buffer=new byte[150];
                // Record 1 is the one storeData creates or overwrites; a record longer than the
                // buffer throws here and gives -2.
                record.getRecord(1,buffer,0);
            }
            catch (Exception e) {
                close(record);
                return -2;
            }
            int i=0;
            game.id=readString(buffer,i);
            // Later offsets depend on string lengths: with id "ab" and name "xyz", id takes bytes
            // 0-2, name 3-6, and the first 8-byte value starts at 7.
            i=i+game.id.length()+1;
            game.name=readString(buffer,i);
            i=i+game.name.length()+1;
            game.sleepTime=readLong(buffer,i);
            i=i+8;
            game.time=readLong(buffer,i);
            i=i+8;
            menu.buildSelections[0]=readInt(buffer,i);
            i=i+4;
            menu.buildSelections[1]=readInt(buffer,i);
            i=i+4;
            menu.buildSelections[2]=readInt(buffer,i);
            i=i+4;
            game.fame=readInt(buffer,i);
            i=i+4;
            game.credits=readInt(buffer,i);
            i=i+4;
            game.hungerFactor=readInt(buffer,i);
            i=i+4;
            game.sleepFactor=readInt(buffer,i);
            i=i+4;
            game.charismaFactor=readInt(buffer,i);
            i=i+4;
            game.gearFactor=readInt(buffer,i);
            i=i+4;
            game.stageFactor=readInt(buffer,i);
            i=i+4;
            menu.gender=readInt(buffer,i);
            i=i+4;
            // Any nonzero byte reads as true; the gear bytes are the last field, so i is not
            // advanced.
            for (int j=0;j<game.gearList.length;j++) {
                if (readByte(buffer,i+j)==0) {
                    game.gearList[j]=false;
                }
                else {
                    game.gearList[j]=true;
                }
            }

            try {
                record.closeRecordStore();
                return 0;
            }
            catch (Exception e) {
                return -3;
            }
        }
        return -4;
    }

    /**
     * Returns 0, or -11, -13 or -12 when opening fails, -2 when the record count can't be read, -3
     * when writing fails and -5 when closing fails.
     */
    public int storeData(Game game) {
        javax.microedition.rms.RecordStore record;

        // Deleting first, with failure ignored when no store exists, makes the next open create an
        // empty store.
        try {
            javax.microedition.rms.
                RecordStore.deleteRecordStore(
                recordName);
        }catch (Exception e){}

        try {
            record=javax.microedition.rms.
                RecordStore.openRecordStore(recordName,
                true);
        }
        catch (javax.microedition.rms.
            RecordStoreNotFoundException e) {
            return -11;
        }
        catch (javax.microedition.rms.
            RecordStoreFullException e) {
            return -13;
        }
        catch (javax.microedition.rms.
            RecordStoreException e) {
            return -12;
        }

        int lastRecord=0;
        try {
            lastRecord=record.getNumRecords();
        }
        catch (Exception e) {
            return -2;
        }

        // All 150 bytes are written with the unused tail left zero, matching the fixed-size buffer
        // getData reads into.
        byte[] buffer=new byte[150];

        int i=0;
        writeString(game.id,buffer,i);
        i=i+game.id.length()+1;
        writeString(game.name,buffer,i);
        i=i+game.name.length()+1;
        // This slot receives the save time; getData reads it back into game.sleepTime.
        writeLong(buffer,i,System.currentTimeMillis());
        i=i+8;
        writeLong(buffer,i,game.time);
        i=i+8;
        writeInt(buffer,i,game.faceList[0]);
        i=i+4;
        writeInt(buffer,i,game.faceList[1]);
        i=i+4;
        writeInt(buffer,i,game.faceList[2]);
        i=i+4;
        writeInt(buffer,i,game.fame);
        i=i+4;
        writeInt(buffer,i,game.credits);
        i=i+4;
        writeInt(buffer,i,game.hungerFactor);
        i=i+4;
        writeInt(buffer,i,game.sleepFactor);
        i=i+4;
        writeInt(buffer,i,game.charismaFactor);
        i=i+4;
        writeInt(buffer,i,game.gearFactor);
        i=i+4;
        writeInt(buffer,i,game.stageFactor);
        i=i+4;
        writeInt(buffer,i,game.gender);
        i=i+4;
        for (int j=0;j<game.gearList.length;j++) {
            int d=0;
            if (game.gearList[j]) d=1;
            writeByte(buffer,i+j,(byte)d);
        }

        try {
            // After a successful delete the store is empty, so addRecord creates record 1, the id
            // getData reads; if records remained, record 1 is overwritten.
            if (lastRecord==0) {
                record.addRecord(buffer,0,buffer.length);
            }
            else {
                record.setRecord(1,buffer,0,
                    buffer.length);
            }
        }
        catch (Exception e) {
            close(record);
            return -3;
        }
        try {
            record.closeRecordStore();
            return 0;
        }
        catch (Exception e) {
            return -5;
        }
    }

}
