/*
 * Checks that the Gson from JsonUtils.createGson serializes a DAO's request and plain fields but
 * not its response fields, and deserializes response and plain fields but not request fields.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.json.JsonUtils;
import com.google.gson.Gson;
import org.junit.Test;

public class DaoJsonMappingTest {
    /**
     * Built by JsonUtils, so each DAO field's direction rules apply, unlike a plain Gson.
     */
    private final Gson gson = JsonUtils.createGson();

    @Test
    public void requestCarriesRequestAndPlainFieldsButNoResponseFields() {
        CouponReleaseDAO dao = new CouponReleaseDAO();
        dao.setPartnerCode("P1");
        dao.setCouponCode("C9");
        dao.setAmount("10.00");
        String json = gson.toJson(dao);
        assertTrue(json.contains("\"partnerCode\":\"P1\""));
        assertTrue(json.contains("\"couponCode\":\"C9\""));
        // amount is set but is absent from the JSON.
        assertFalse(json.contains("amount"));
    }

    @Test
    public void replyFillsResponseAndPlainFieldsButNotRequestFields() {
        CouponReleaseDAO dao = gson.fromJson(
                "{\"partnerCode\":\"P1\",\"couponCode\":\"C9\",\"netAmount\":\"9.50\"}", CouponReleaseDAO.class);
        assertEquals("9.50", dao.getNetAmount());
        assertEquals("C9", dao.getCouponCode());
        // partnerCode is present in the JSON but is left null on reading.
        assertNull(dao.getPartnerCode());
    }
}
