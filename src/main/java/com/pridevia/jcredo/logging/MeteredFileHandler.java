/*
 * Extends FileHandler to count the records it accepts, and once the count reaches the shared
 * static maxRecords it calls updateFileHandler on the HandlerDescriptor it was created with.
 */
package com.pridevia.jcredo.logging;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;

class MeteredFileHandler extends FileHandler {    
	static int maxRecords;
    
    private HandlerDescriptor descriptor;
    private int recordCount;
    
    /**
     * @see FileHandler#FileHandler(String pattern, int limit, int count, boolean append)
     */
    
    public MeteredFileHandler(String pattern, int limit, int count, boolean append, HandlerDescriptor descriptor) throws IOException {
        super(pattern, limit, count, append);
        this.descriptor = descriptor;
        this.recordCount = 0;
    }
    
    public final void publish(LogRecord record) {
        super.publish(record);
        
        // Only records that pass this handler's level and filter are counted.
        if (!isLoggable(record))
            return;
        
        recordCount++;
        // maxRecords is static, so one limit covers every instance; while it is 0, each accepted
        // record triggers the update.
        if (recordCount >= maxRecords) descriptor.updateFileHandler();

    }
    
}
