/*
 * Assembles the contact configuration from three parts in turn: the reader's template, the bytes
 * of each application's CommonParams in list order, and four one-byte tags. The tag objects are
 * created here and filled by callers through the getters. A tag whose value is never set is
 * written as nothing.
 */
package app.emv.config;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** The contact configuration: the reader's data and one CommonParams per application. */
public class ReaderConfig {

    private ReaderParams readerParams;
    private List<CommonParams> commonParamsList;
    /**
     * The char widens to its character code, so each of these tags is a single byte; for example,
     * 'F' becomes 0x46.
     */
    private final ConfigTag tagF = new ConfigTag('F');
    private final ConfigTag tagLowerB = new ConfigTag('b');
    private final ConfigTag tagLowerO = new ConfigTag('o');
    private final ConfigTag tagM = new ConfigTag('M');

    public void setReaderParams(ReaderParams readerParams) {
        this.readerParams = readerParams;
    }

    public List<CommonParams> getCommonParamsList() {
        return commonParamsList;
    }

    public void setCommonParamsList(List<CommonParams> commonParamsList) {
        this.commonParamsList = commonParamsList;
    }

    public ConfigTag getTagF() {
        return tagF;
    }

    public ConfigTag getTagLowerB() {
        return tagLowerB;
    }

    public ConfigTag getTagLowerO() {
        return tagLowerO;
    }

    public ConfigTag getTagM() {
        return tagM;
    }

    /** The reader template, then one template per application, then the reader-wide tags. */
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An unset reader part or an unset list adds nothing, so with neither set only whichever
        // of the four tags have values remain.
        if (readerParams != null) {
            byte[] reader = readerParams.toBytes();
            out.write(reader, 0, reader.length);
        }
        if (commonParamsList != null) {
            for (CommonParams params : commonParamsList) {
                byte[] application = params.toBytes();
                out.write(application, 0, application.length);
            }
        }
        // These four tags always follow every application, in this fixed order. Unlike the parts
        // above, they are written bare rather than wrapped in an outer template.
        tagF.writeTo(out);
        tagLowerB.writeTo(out);
        tagLowerO.writeTo(out);
        tagM.writeTo(out);
        return out.toByteArray();
    }
}
