package com.ralnoro.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralnoro.bridging.AbstractProtocol;
import com.ralnoro.game.arfun.UnityPlayerActivity;
import com.ralnoro.util.Proxy;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * adCallback names the script function that every later iap callback is sent to.
     */
    private static final String INIT = "{\"cmdType\":0,\"appPublicKey\":\"\",\"adCallback\":\"onPay\"}";
    private static final String QUERY = "{\"cmdType\":1,\"skus\":[\"coins\"]}";
    private static final String BUY = "{\"cmdType\":2,\"sku\":\"coins\"}";

    private ActivityController<UnityPlayerActivity> controller;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    private String iap(String json) {
        String answer = AbstractProtocol.callProtocol("iap", json);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** The data of the last script the engine was given, a call of the game's function address. */
    private JSONObject lastCallback(String address) throws Exception {
        List<ShadowLog.LogItem> scripts = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge");
        // Only the newest script counts, so each assert must follow the call whose callback it
        // checks.
        String script = scripts.get(scripts.size() - 1).msg;
        assertEquals(address + "(", script.substring(0, address.length() + 1));
        // The script has the form address("quoted data"); so dropping the address, the open
        // parenthesis and the closing two characters leaves the string literal made by
        // JSONObject.quote, which JSONTokener turns back into the data text; for example
        // onPay("{\"result\":0}"); gives {"result":0}.
        return new JSONObject((String) new JSONTokener(script.substring(address.length() + 1, script.length() - 2)).nextValue());
    }

    @Test
    public void initReportsSuccess() throws Exception {
        assertEquals("{\"result\" : 0}", iap(INIT));
        JSONObject callback = lastCallback("onPay");
        assertEquals(0, callback.getInt("result"));
        assertEquals(0, callback.getInt("cmdType"));
    }

    @Test
    public void queryReportsPurchasesAndSkuDetails() throws Exception {
        iap(INIT);
        assertEquals("{\"result\" : 0}", iap(QUERY));
        JSONObject callback = lastCallback("onPay");
        assertEquals(0, callback.getInt("result"));
        assertEquals(1, callback.getInt("cmdType"));
        assertEquals(0, callback.getJSONArray("purchases").length());
        assertEquals(0, callback.getJSONArray("skuDetails").length());
    }

    private ShadowActivity.IntentForResult buy() {
        iap(INIT);
        assertEquals("{\"result\" : 0}", iap(BUY));
        ShadowActivity.IntentForResult purchaseScreen = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The screen must be started for result with exactly this code, since onActivityResult
        // later matches on it.
        assertEquals(21001, purchaseScreen.requestCode);
        return purchaseScreen;
    }

    @Test
    public void buyBackedOutReportsCancelled() throws Exception {
        // receiveResult finds the pending request by its intent and delivers its request code,
        // with the given result, to onActivityResult.
        shadowOf(controller.get()).receiveResult(buy().intent, Activity.RESULT_CANCELED, null);
        JSONObject callback = lastCallback("onPay");
        assertEquals(1, callback.getInt("result"));
        assertEquals(2, callback.getInt("cmdType"));
    }

    @Test
    public void buyPaidReportsSku() throws Exception {
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\"}");
        shadowOf(controller.get()).receiveResult(buy().intent, Activity.RESULT_OK, paid);
        JSONObject callback = lastCallback("onPay");
        assertEquals(0, callback.getInt("result"));
        assertEquals("coins", callback.getString("sku"));
    }

    @Test
    public void recoveryAndConsumeAnswerZero() {
        assertEquals("{\"result\" : 0}", iap("{\"cmdType\":3}"));
        assertEquals("{\"result\" : 0}", iap("{\"cmdType\":4}"));
    }

    @Test
    public void queryAndBuyBeforeInitAreRefused() throws Exception {
        // The callback address is only given at init.
        iap(QUERY);
        // String concatenation turns the missing address into the text null, so the refusal script
        // starts with null(.
        assertEquals(-1, lastCallback("null").getInt("result"));
        iap(BUY);
        JSONObject callback = lastCallback("null");
        assertEquals(-1, callback.getInt("result"));
        assertEquals(2, callback.getInt("cmdType"));
    }

    @Test
    public void initWithoutRegisteredActivityAnswersFailure() {
        // Init needs the player activity; with the Proxy entry cleared it fails synchronously with
        // -1 instead of through a callback.
        Proxy.setProxy(UnityPlayerActivity.getPlayerActivityName(), null);
        assertEquals("{\"result\" : -1}", iap(INIT));
    }

    @Test
    public void callsAfterDestroyAreRefused() throws Exception {
        iap(INIT);
        // Destroy goes through Lifecycle, and a query sent afterwards is refused through the
        // callback address given at init.
        controller.pause().stop().destroy();
        iap(QUERY);
        assertEquals(-1, lastCallback("onPay").getInt("result"));
    }
}
