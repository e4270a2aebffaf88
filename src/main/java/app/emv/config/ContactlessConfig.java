/*
 * Builds the contactless configuration as one byte array: the kernel's template first, then the
 * bytes of each application in list order. The setters only hold the parts; nothing is encoded
 * until toBytes is called, so changes made before that call are included.
 */
package app.emv.config;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** The contactless configuration: the kernel's data and one ContactlessAppParams per application. */
public class ContactlessConfig {

    private KernelParams kernelParams;
    private List<ContactlessAppParams> appParamsList;

    public void setKernelParams(KernelParams kernelParams) {
        this.kernelParams = kernelParams;
    }

    public List<ContactlessAppParams> getAppParamsList() {
        return appParamsList;
    }

    public void setAppParamsList(List<ContactlessAppParams> appParamsList) {
        this.appParamsList = appParamsList;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An unset kernel or an unset list adds nothing, so with neither set the result is an
        // empty array.
        if (kernelParams != null) {
            byte[] kernel = kernelParams.toBytes();
            out.write(kernel, 0, kernel.length);
        }
        if (appParamsList != null) {
            for (ContactlessAppParams params : appParamsList) {
                byte[] application = params.toBytes();
                out.write(application, 0, application.length);
            }
        }
        return out.toByteArray();
    }
}
