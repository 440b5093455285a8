// Stand-in for the host platform's event after a list was exported: the exported file.
package kd.bos.form.events;

import java.io.File;

public class ExportFileEvent {

    private final File file;

    public ExportFileEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
