/*
 * Hands out independent readers over one snapshot file, each on its own FileInputStream. The
 * header reader picks its byte order from the leading magic word. Each section reader skips to the
 * section's offset, is limited to the section's size and uses the section's byte order. Every
 * reader handed out is kept in a list, so close() can close them all together and empty the list.
 */
package com.dratafen.datasource.legacy;

import com.dratafen.datasource.legacy.generic.GenericSnapshot;
import com.dratafen.datasource.legacy.generic.GenericSnapshotSection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SnapshotFileReader implements SnapshotReader {
    private File file;
    /**
     * Raw list of every SnapshotDataInput returned since the last close(); close() walks it in
     * order and then clears it.
     */
    private List activeDataInputs;

    public SnapshotFileReader(String filename){
        this(new File(filename));
        this.activeDataInputs = new ArrayList();
    }

    public SnapshotFileReader(File file){
        this.file = file;
        this.activeDataInputs = new ArrayList();
    }
    
    public SnapshotDataInput getSectionInputStream(SnapshotSection section) throws SnapshotException, IOException {
        GenericSnapshotSection sec = (GenericSnapshotSection) section;  //only generic sections supported in this snapshot reader
        //open a fresh stream on the file and locate the section in it
        InputStream snapshotStream = new FileInputStream(this.file);

        // pos counts the bytes still to skip from the start of the file, beginning at the
        // section's absolute offset.
        long pos = sec.getSectionHeader().getOffset(), skipped = 0;
        while (pos > 0) {     //keep on skipping in case skip does not return the number of bytes we've skipped!
            // A result of zero or less means no progress, for example the offset lies past the end
            // of the file, so this throws instead of looping forever. For offset 1000, skip might
            // return 512 and then 488.
            if ((skipped = snapshotStream.skip(pos)) <= 0)
                throw new SnapshotException("SnapshotFileReader.Exception.CannotLocateSection");
            pos -= skipped;
        }
        
        // Passing the section size as the byte limit keeps reads inside this section.
        BigEndianSnapshotInput input = new TwoWayEndianSnapshotInput(snapshotStream, sec.getSectionHeader().getSize(), sec.getSectionHeader().isLittleEndian());
        // The stream is already positioned at the section, so the absolute offset is handed to the
        // input separately.
        input.setStartingOffset(sec.getSectionHeader().getOffset());
        this.activeDataInputs.add(input);
        return input;
    }

    public SnapshotDataInput getHeaderInputStream() throws SnapshotException, IOException {
        TwoWayEndianSnapshotInput stream = new TwoWayEndianSnapshotInput(new FileInputStream(this.file), false);//temporarily use big endian
        // The magic word is read big-endian and consumed, so later reads start right after it.
        long magic = stream.readUnsignedInt();
        if (!GenericSnapshot.matchDrataFenMagic(magic)){  //file is little endian!
            // Any value that fails the magic check switches all later reads on this stream to
            // little-endian.
            stream.setLittleEndian(true);
        }

        this.activeDataInputs.add(stream);
        return stream;
    }
    
    public void close() throws SnapshotException, IOException {
        for (int i=0;i<activeDataInputs.size();i++){
            SnapshotDataInput dataInput = (SnapshotDataInput)activeDataInputs.get(i);
            dataInput.close();
        }
        activeDataInputs.clear();
    }
}
