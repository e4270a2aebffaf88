package my.com.elnefen.SSMobileThirdPartyEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.util.hex.HexUtils;
import crypto.CipherUtil;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyIntegrationHandlerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ThirdPartyIntegrationAPI.init(app);
        ReflectionHelpers.setStaticField(ThirdPartyIntegrationHandler.class, "isWebPayment", false);
        // the handler recognises a request by its marker extra, kept encrypted under the partners' shared key,
        // which the tree does not hold: the test gives the marker under the key it runs with
        ReflectionHelpers.setStaticField(ThirdPartyIntegrationHandler.class, "thirdpartyextra",
                ReflectionHelpers.callInstanceMethod(ThirdPartyIntegrationHandler.getInstance(), "encryptValue",
                        ReflectionHelpers.ClassParameter.from(String.class, "thirdPartyRequest")));
    }

    private static Activity receiving(Intent intent) {
        return Robolectric.buildActivity(Activity.class, intent).get();
    }

    @Test
    public void anotherAppStartsASaleByIntentAndGetsTheResultBack() {
        // this app's launcher, as the calling app's package manager finds it
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = app.getPackageName();
        resolveInfo.activityInfo.name = "Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);

        ThirdPartyIntegrationRequestVO sale = new ThirdPartyIntegrationRequestVO();
        sale.setMposUrl(app.getPackageName());
        sale.setActionType(ThirdPartyEnum.ActionType.ActionTypePayment);
        sale.setAmount("12.50");
        sale.setCurrency("MYR");
        sale.setDeveloperId("DEV01");
        sale.setReturnIntentName("com.example.shop.PAYMENT_RESULT");
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        items.put("Coffee", "12.50");
        sale.setItemDescriptionHashMap(items);
        ThirdPartyIntegrationHandler.requestMPOSIntegration(app, sale);

        Intent sent = shadowOf(app).getNextStartedActivity();
        Activity mpos = receiving(sent);
        ThirdPartyIntegrationRequestVO request = ThirdPartyIntegrationHandler.processRequestThirdPartyIntegration(mpos);
        assertEquals("1250", request.getAmount());
        assertEquals("MYR", request.getCurrency());
        assertEquals("DEV01", request.getDeveloperId());
        assertEquals("com.example.shop.PAYMENT_RESULT", request.getReturnIntentName());
        assertEquals(ThirdPartyEnum.ActionType.ActionTypePayment, request.getActionType());
        assertEquals(items, request.getItemDescriptionHashMap());
        assertNull(request.getErrorCode());

        ThirdPartyIntegrationResponseVO result = new ThirdPartyIntegrationResponseVO();
        result.setThirdPartyAppIntentName(request.getReturnIntentName());
        result.setThirdPartyUrl("com.example.shop");
        result.setStatusCode("00");
        result.setApprovalCode("A1B2C3");
        result.setAmount(request.getAmount());
        ThirdPartyIntegrationHandler.responseThirdPartyIntegration(mpos, result);

        Intent answer = shadowOf(mpos).getNextStartedActivity();
        assertEquals("com.example.shop.PAYMENT_RESULT", answer.getAction());
        assertEquals("com.example.shop", answer.getPackage());
        ThirdPartyIntegrationResponseVO response = ThirdPartyIntegrationHandler.processResponseMPOSIntegration(receiving(answer));
        assertEquals("00", response.getStatusCode());
        assertEquals("A1B2C3", response.getApprovalCode());
        assertEquals("1250", response.getAmount());
    }

    @Test
    public void intentNotEncryptedWithTheSharedKeyIsNoRequest() {
        Intent plain = new Intent(Intent.ACTION_VIEW).putExtra("thirdPartyRequest", "TRUE").putExtra("amount", "12.50");
        assertNull(ThirdPartyIntegrationHandler.processRequestThirdPartyIntegration(receiving(plain)));
    }

    @Test
    public void webPaymentHashMustCoverTheFieldsAfterTheReturnUrlAndTheActionTypeMustBeKnown() {
        String fields = "amount=12.50&currency=MYR&id=DEV01";
        String hash = CipherUtil.hash(HexUtils.stringToHex("HASH_SALT_PLACEHOLDER" + fields));

        ThirdPartyIntegrationRequestVO valid = webPayment("url=shop.example/return&" + fields + "&hash=" + hash);
        assertEquals("1250", valid.getAmount());
        assertNull(valid.getErrorCode());

        ThirdPartyIntegrationRequestVO tampered = webPayment("url=shop.example/return&amount=99.00&currency=MYR&id=DEV01&hash=" + hash);
        assertEquals("9806", tampered.getErrorCode());
        assertEquals("9806", webPayment("url=shop.example/return&" + fields).getErrorCode());

        String unknownAction = fields + "&action_type=ActionTypeTeleport";
        ThirdPartyIntegrationRequestVO unknown = webPayment("url=shop.example/return&" + unknownAction + "&hash="
                + CipherUtil.hash(HexUtils.stringToHex("HASH_SALT_PLACEHOLDER" + unknownAction)));
        assertEquals("9805", unknown.getErrorCode());
        assertEquals(ThirdPartyEnum.ActionType.ActionTypeUndefined, unknown.getActionType());
    }

    private static ThirdPartyIntegrationRequestVO webPayment(String query) {
        return ThirdPartyIntegrationHandler.processRequestThirdPartyIntegration(
                receiving(new Intent(Intent.ACTION_VIEW, Uri.parse("mpos://pay?" + query))));
    }
}
