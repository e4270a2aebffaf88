package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.List;

public class ErrorLogDAO extends ServiceDAO {
    /**
     * The errors
     */
    private List<ErrorDAO> errors;

    /**
     * Constructor
     *
     */
    public ErrorLogDAO() {
        // Runs the inherited setInitData on construction, so callers need not call it themselves.
        super.setInitData();
    }

    /**
     * Get the errors
     *
     * @return
     */
    public List<ErrorDAO> getErrors() {
        return errors;
    }

    /**
     * Set the errors
     *
     * @param errors
     */
    public void setErrors(List<ErrorDAO> errors) {
        this.errors = errors;
    }
}
