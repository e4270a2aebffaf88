/*
 * Stand-in for the mPOS backend server (not shipped with the app): the merchants, terminals and
 * their users that the server keeps, seeded from a data file (stubs/backend/merchants.json), with
 * the login sessions and SSO tokens it hands out. All state is in memory.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MerchantStore {

    static final class User {
        String userID;
        String merchantId;
        String terminalId;
        String shopName;
        String email;
        String mobileNo;
        String businessRegistrationNumber;
        String activationCode;
        String tempPIN;
        String pin;
        boolean activated;
        boolean verifiedV2;
        boolean mustChangePin;
        int failedAttempts;
        boolean suspended;
        String deviceUdid;
        String developerID;
        String ssoToken;
        /** The terminal's seed (parameterList, paymentMethodList, supportedDeviceList), given with each login answer. */
        JsonObject terminal = new JsonObject();
    }

    static final class Session {
        final String userID;
        final String udid;
        long lastSeen;
        /** The level-2 token of the session's last PIN re-entry (voids, refunds, settlement). */
        String tokenL2;

        Session(String userID, String udid, long lastSeen) {
            this.userID = userID;
            this.udid = udid;
            this.lastSeen = lastSeen;
        }
    }

    final Map<String, User> users = new HashMap<>();
    /** Login sessions by their current session key; the key changes with every answer. */
    final Map<String, Session> sessions = new HashMap<>();
    /** What the server "mails" to a user (new activation codes, temporary PINs), newest last. */
    final Map<String, List<String>> outbox = new HashMap<>();
    final int maxPinAttempts;
    final long sessionTimeoutMillis;
    private final SecureRandom random;

    MerchantStore(JsonObject data, SecureRandom random) {
        this.random = random;
        this.maxPinAttempts = data.get("maxPinAttempts").getAsInt();
        this.sessionTimeoutMillis = data.get("sessionTimeoutSeconds").getAsLong() * 1000L;
        for (JsonElement merchantElement : data.getAsJsonArray("merchants")) {
            JsonObject merchant = merchantElement.getAsJsonObject();
            for (JsonElement terminalElement : merchant.getAsJsonArray("terminals")) {
                JsonObject terminal = terminalElement.getAsJsonObject();
                User user = new User();
                user.merchantId = merchant.get("MID").getAsString();
                user.shopName = merchant.get("shopName").getAsString();
                user.terminalId = terminal.get("TID").getAsString();
                user.userID = terminal.get("userID").getAsString();
                user.email = text(terminal, "email");
                user.mobileNo = text(terminal, "mobileNo");
                user.businessRegistrationNumber = text(merchant, "businessRegistrationNumber");
                user.activationCode = text(terminal, "activationCode");
                user.tempPIN = text(terminal, "tempPIN");
                user.pin = text(terminal, "pin");
                user.activated = user.pin != null;
                user.terminal = terminal;
                users.put(user.userID.toLowerCase(), user);
            }
        }
    }

    User find(String userID) {
        return userID == null ? null : users.get(userID.trim().toLowerCase());
    }

    /** Creates a terminal user for a new registration, with an activation code and temporary PIN mailed to it. */
    User register(String userID, String developerID) {
        User user = new User();
        user.userID = userID.trim();
        user.developerID = developerID;
        user.merchantId = digits(15);
        user.terminalId = digits(8);
        user.shopName = user.userID;
        user.activationCode = digits(8);
        user.tempPIN = digits(6);
        users.put(user.userID.toLowerCase(), user);
        mail(user, "activationCode=" + user.activationCode + " tempPIN=" + user.tempPIN);
        return user;
    }

    void mail(User user, String message) {
        System.out.println("Mail to " + user.userID + " <" + user.email + ">: " + message);
        outbox.computeIfAbsent(user.userID.toLowerCase(), k -> new ArrayList<>()).add(message);
    }

    /** Mail to an address that is not a user's (a customer's receipt, a one-time password). */
    void mailTo(String address, String message) {
        System.out.println("Mail to <" + address + ">: " + message);
        outbox.computeIfAbsent(address.trim().toLowerCase(), k -> new ArrayList<>()).add(message);
    }

    /** The live session of this key, or null; an idle session past the timeout is dropped. */
    Session liveSession(String sessionKey, long now) {
        if (sessionKey == null) return null;
        Session session = sessions.get(sessionKey);
        if (session == null) return null;
        if (now - session.lastSeen > sessionTimeoutMillis) {
            sessions.remove(sessionKey);
            return null;
        }
        return session;
    }

    /** A live session of the user from another device, if any. */
    Session otherDeviceSession(User user, String udid, long now) {
        for (Map.Entry<String, Session> entry : new ArrayList<>(sessions.entrySet())) {
            Session session = liveSession(entry.getKey(), now);
            if (session != null && session.userID.equalsIgnoreCase(user.userID)
                    && session.udid != null && !session.udid.equals(udid)) {
                return session;
            }
        }
        return null;
    }

    void endSessions(User user) {
        sessions.values().removeIf(session -> session.userID.equalsIgnoreCase(user.userID));
    }

    String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) key.append(String.format("%02x", b));
        return key.toString();
    }

    String digits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) digits.append(random.nextInt(10));
        return digits.toString();
    }

    static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }
}
