package my.com.elnefen.reader.internal.kernel.paypass.implementations.resource;

import java.util.List;

/**
 * One data profile of the kernel's resource files (DATA_PROFILES): its name and its data objects,
 * each written as "Name:HEX" like the reader combinations' data.
 */
public class ResourceData {

    private String name;
    private List<String> data;

    public String getName() {
        return name;
    }

    public List<String> getData() {
        return data;
    }
}
