package com.elvotra.siju;

/**
 * Bodies of the group-event mails. The receiver (MessagingController.parseIncomingBody and
 * isConfirmationMessage) looks for the single-quoted markers {'code':' 'admin':' 'type':' and
 * reads the object with JSONObject: code, admin, type (2350 joined, 2351 left, 2352 created,
 * 2354 accepted) and email (the member the event is about).
 */
public class JsonBodies {

    public static String format(String code, String admin, int type, String actor) {
        return "{'code':'" + quoted(code) + "','admin':'" + quoted(admin) + "','type':'" + type + "','email':'" + quoted(actor) + "'}";
    }

    private static String quoted(String s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Body of the sign-in service's activateLogin request (RegisterActivity.activateCode).
     */
    public static String activateLoginBody(String phone, String token, String email, String name, String code) {
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("phone", phone);
        body.put("token", token);
        body.put("email", email);
        body.put("name", name);
        body.put("code", code);
        return new org.json.JSONObject(body).toString();
    }

    /**
     * Body of the sign-in service's loginByPhone request (RegisterActivity.requestPhoneLogin).
     */
    public static String loginByPhoneBody(String phone, String token, Boolean code) {
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("phone", phone);
        body.put("token", token);
        body.put("code", code);
        return new org.json.JSONObject(body).toString();
    }
}
