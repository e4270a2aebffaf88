/*
 * Holds reversal transaction ids, a TC id, a second-level token, a session key and error and event
 * logs, each stored through PrefsHelper under its own preferences file and key pair. Merchant,
 * terminal and user ids come from the UserSession superclass and get only a field cache here.
 * clearLoginData resets just those three superclass-backed caches. The session key and both log
 * lists pass loadUserData's result to PrefsHelper as an extra argument; the id and token entries
 * don't.
 */
package mpos.model;

import error.ReaderException;
import app.codec.TextUtil;
import app.config2.UserSession;
import prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ErrorDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.EventDAO;

import org.junit.Assert;

/**
 * Single shared instance reached through getInstance. Most getters cache in a field and fall back
 * to storage or the superclass while it is null; setters update both the field and storage.
 */
public class SessionManager extends UserSession {
   /**
    * Set by the first getInstance call and never reset in this class.
    */
   public static SessionManager instance2;
   public String pendingValue = null;
   public String pendingId = null;
   /**
    * Overwritten by every getSessionKey call; setSessionKey writes storage but leaves this field
    * alone.
    */
   public String sessionKey = null;
   /**
    * Caches getUserId's superclass value; setUserId updates it and clearLoginData nulls it.
    */
   public String cachedStage = null;
   /**
    * Caches getMerchantId's superclass value; setMerchantId updates it and clearLoginData nulls
    * it.
    */
   public String cachedName = null;
   /**
    * Caches getStoredTerminalId's superclass value; setStoredTerminalId updates it and
    * clearLoginData nulls it.
    */
   public String cachedSessionId = null;
   /**
    * Each of the five reversal ids, tcTrxId and tokenL2 is loaded lazily from its own prefs entry
    * and written through by its setter.
    */
   public String salesReversalTrxId = null;
   public String voidReversalTrxId = null;
   public String refundReversalTrxId = null;
   public String voidRefundReversalTrxId = null;
   public String salesCompletionReversalTrxId = null;
   public String tcTrxId = null;
   public String tokenL2 = null;
   /**
    * Null until setErrors runs or the first getErrors call finds stored data; eventLogs follows
    * the same rule with the event methods.
    */
   public List<ErrorDAO> errorLogs = null;
   public List<EventDAO> eventLogs = null;

   public SessionManager() {
      // Passes on the first getInstance call, since instance2 is assigned only after
      // construction; any later direct construction fails it.
      Assert.assertTrue("Duplication of singleton instance", instance2 == null);
   }

   public static SessionManager getInstance() {
      // The constructor's assertion depends on this being the only place that calls new.
      if (instance2 == null) {
         instance2 = new SessionManager();
      }

      return instance2;
   }

   @Override
   public void clearLoginData() {
      // Super runs first, then the three superclass-backed caches are dropped so the next getter
      // asks the superclass again. Reversal ids, tcTrxId, tokenL2 and both log lists keep their
      // cached values.
      super.clearLoginData();
      this.cachedName = null;
      this.cachedSessionId = null;
      this.cachedStage = null;
   }

   public String getSalesCompletionReversalTrxId() {
      // If storage returns null the field stays null, so every later call reads storage again
      // until a value turns up or a setter supplies one. The other lazy prefs getters work the
      // same way.
      if (this.salesCompletionReversalTrxId == null) {
         this.salesCompletionReversalTrxId = PrefsHelper.getString("SHARED_PREFERENCES_SALES_COMPLETION_REVERSAL", "KEY_SALES_COMPLETION_REVERSAL_TRX_ID");
      }

      return this.salesCompletionReversalTrxId;
   }

   public String getSalesReversalTrxId() {
      if (this.salesReversalTrxId == null) {
         this.salesReversalTrxId = PrefsHelper.getString("SHARED_PREFERENCES_REVERSAL", "KEY_SALES_REVERSAL_TRX_ID");
      }

      return this.salesReversalTrxId;
   }

   public String getSessionKey(String suffix) {
      // Not cached: reads storage on every call and overwrites sessionKey. The key gets "|" plus
      // suffix only when TextUtil.isNullOrEmpty(suffix) is false.
      this.sessionKey = PrefsHelper.getSessionString(
              "SHARED_PREFERENCES_SESSION_HANDLING",
              !TextUtil.isNullOrEmpty(suffix)
                      ? String.format("%s|%s", "KEY_SESSION_HANDLING_SESSION", suffix)
                      : "KEY_SESSION_HANDLING_SESSION",
              this.loadUserData()
      );
      return this.sessionKey;
   }

   public String getTcTrxId() {
      if (this.tcTrxId == null) {
         this.tcTrxId = PrefsHelper.getString("SHARED_PREFERENCES_TC", "KEY_TC_TRX_ID");
      }

      return this.tcTrxId;
   }

   public String getTokenL2() {
      if (this.tokenL2 == null) {
         this.tokenL2 = PrefsHelper.getString("SHARED_PREFERENCES_TOKEN_L2", "KEY_TOKEN_L2");
      }

      return this.tokenL2;
   }

   @Override
   public String getMerchantId() {
      // Once cached, a changed superclass value isn't seen until setMerchantId or clearLoginData
      // replaces the cache.
      if (this.cachedName == null) {
         this.cachedName = super.getMerchantId();
      }

      return this.cachedName;
   }

   public String getVoidRefundReversalTrxId() {
      if (this.voidRefundReversalTrxId == null) {
         this.voidRefundReversalTrxId = PrefsHelper.getString("SHARED_PREFERENCES_VOID_REFUND_REVERSAL", "KEY_VOID_REFUND_REVERSAL_TRX_ID");
      }

      return this.voidRefundReversalTrxId;
   }

   public String getVoidReversalTrxId() {
      if (this.voidReversalTrxId == null) {
         this.voidReversalTrxId = PrefsHelper.getString("SHARED_PREFERENCES_VOID_REVERSAL", "KEY_VOID_REVERSAL_TRX_ID");
      }

      return this.voidReversalTrxId;
   }

   public void setRefundReversalTrxId(String trxId) {
      // The cache is updated before storage. Passing null empties the cache, so the next getter
      // goes back to storage.
      this.refundReversalTrxId = trxId;
      PrefsHelper.putString("SHARED_PREFERENCES_REFUND_REVERSAL", "KEY_REFUND_REVERSAL_TRX_ID", trxId);
   }

   @Override
   public void setMerchantId(String merchantId) {
      this.cachedName = merchantId;
      super.setMerchantId(merchantId);
   }

   public void setSalesCompletionReversalTrxId(String trxId) {
      this.salesCompletionReversalTrxId = trxId;
      PrefsHelper.putString("SHARED_PREFERENCES_SALES_COMPLETION_REVERSAL", "KEY_SALES_COMPLETION_REVERSAL_TRX_ID", trxId);
   }

   public void setSalesReversalTrxId(String trxId) {
      this.salesReversalTrxId = trxId;
      PrefsHelper.putString("SHARED_PREFERENCES_REVERSAL", "KEY_SALES_REVERSAL_TRX_ID", trxId);
   }

   public void setSessionKey(String key, String suffix) {
      // With suffix "7" the entry key is "KEY_SESSION_HANDLING_SESSION|7", the same key
      // getSessionKey("7") reads, and both sides pass the same loadUserData result. A null or
      // empty suffix uses the bare key.
      PrefsHelper.putSessionString(
              "SHARED_PREFERENCES_SESSION_HANDLING",
              !TextUtil.isNullOrEmpty(suffix)
                      ? String.format("%s|%s", "KEY_SESSION_HANDLING_SESSION", suffix)
                      : "KEY_SESSION_HANDLING_SESSION",
              key,
              this.loadUserData()
      );
   }

   public void setTcTrxId(String trxId) {
      this.tcTrxId = trxId;
      PrefsHelper.putString("SHARED_PREFERENCES_TC", "KEY_TC_TRX_ID", trxId);
   }

   public void setTokenL2(String token) {
      this.tokenL2 = token;
      PrefsHelper.putString("SHARED_PREFERENCES_TOKEN_L2", "KEY_TOKEN_L2", token);
   }

   public void setVoidRefundReversalTrxId(String trxId) {
      this.voidRefundReversalTrxId = trxId;
      PrefsHelper.putString("SHARED_PREFERENCES_VOID_REFUND_REVERSAL", "KEY_VOID_REFUND_REVERSAL_TRX_ID", trxId);
   }

   public void setVoidReversalTrxId(String trxId) {
      this.voidReversalTrxId = trxId;
      PrefsHelper.putString("SHARED_PREFERENCES_VOID_REVERSAL", "KEY_VOID_REVERSAL_TRX_ID", trxId);
   }

   @Override
   public String getStoredTerminalId() {
      if (this.cachedSessionId == null) {
         this.cachedSessionId = super.getStoredTerminalId();
      }

      return this.cachedSessionId;
   }

   @Override
   public String loadUserData() {
      // Plain pass-through to UserSession; its result is the extra argument in the session-key and
      // log storage calls.
      return super.loadUserData();
   }

   @Override
   public String getUserId() {
      if (this.cachedStage == null) {
         this.cachedStage = super.getUserId();
      }

      return this.cachedStage;
   }

   @Override
   public void setStoredTerminalId(String terminalId) {
      this.cachedSessionId = terminalId;
      super.setStoredTerminalId(terminalId);
   }

   @Override
   public void setErrors(List<ErrorDAO> errorDAOList) throws ReaderException {
      // Storage is written first, so if putList throws ReaderException the cached list stays as it
      // was. setEvents follows the same order.
      PrefsHelper.putList("SHARED_PREFERENCES_ERROR", "KEY_ERROR_LOG", errorDAOList, this.loadUserData());
      this.errorLogs = errorDAOList;
   }

   @Override
   public void setEvents(List<EventDAO> eventDAOList) throws ReaderException {
      PrefsHelper.putList("SHARED_PREFERENCES_EVENT", "KEY_EVENT_LOG", eventDAOList, this.loadUserData());
      this.eventLogs = eventDAOList;
   }

   @Override
   public List<ErrorDAO> getErrors() {
      if (this.errorLogs == null) {
         // The entries are copied into a fresh ArrayList, so the cache is never the list
         // PrefsHelper returned. A null stored list keeps the cache null, and the next call reads
         // storage again.
         List storedLogs = PrefsHelper.getList("SHARED_PREFERENCES_ERROR", "KEY_ERROR_LOG", ErrorDAO.class.getName(), this.loadUserData());
         Object logs;
         if (storedLogs != null) {
            logs = new ArrayList<>();
            Iterator<ErrorDAO> iterator = storedLogs.iterator();

            while (iterator.hasNext()) {
               ((List<ErrorDAO>)logs).add(iterator.next());
            }
         } else {
            logs = null;
         }

         this.errorLogs = (List)logs;
      }

      return this.errorLogs;
   }

   @Override
   public List<EventDAO> getEvents() {
      if (this.eventLogs == null) {
         // Same copy-or-null rule as getErrors, for the event prefs entry.
         List storedLogs = PrefsHelper.getList("SHARED_PREFERENCES_EVENT", "KEY_EVENT_LOG", EventDAO.class.getName(), this.loadUserData());
         Object logs;
         if (storedLogs != null) {
            logs = new ArrayList<>();
            Iterator<EventDAO> iterator = storedLogs.iterator();

            while (iterator.hasNext()) {
               ((List<EventDAO>)logs).add(iterator.next());
            }
         } else {
            logs = null;
         }

         this.eventLogs = (List<EventDAO>) logs;
      }

      return this.eventLogs;
   }

   @Override
   public void setUserId(String s) {
      this.cachedStage = s;
      super.setUserId(s);
   }

   public String getRefundReversalTrxId() {
      if (this.refundReversalTrxId == null) {
         this.refundReversalTrxId = PrefsHelper.getString("SHARED_PREFERENCES_REFUND_REVERSAL", "KEY_REFUND_REVERSAL_TRX_ID");
      }

      return this.refundReversalTrxId;
   }
}
