/*
 * Lists the server requests, each pairing a URL template whose single %s takes the server host
 * with a parameter template of %s slots filled in order, e.g. Request_Login takes username,
 * password and device id. An empty parameter template has no slots to fill.
 */
package com.dalratro.fainbox;

public enum ServerCommand {
    Request_GetVersion("http://%s/client/api/getLatestVersion", ""),
    Request_Login("http://%s/client/login", "username=%s&password=%s&deviceId=%s"),
    Request_Change_Device_Id("http://%s/client/changeDeviceId", "username=%s&password=%s&deviceId=%s"),
    Request_Register("http://%s/client/boxphonebind", "phone=%s"),
    Request_Sign_Up("http://%s/client/boxphonesignup", "phone=%s&code=%s&deviceId=%s"),
    Request_Card_Register("http://%s/client/giftCardSignup", "number=%s&deviceId=%s"),
    Request_Resend_Code("http://%s/client/resetBoxphone", "phone=%s"),
    Request_Restore("http://%s/client/restoreBoxphone", "phone=%s&code=%s"),
    Request_Account_Convert("http://%s/client/api/convertGiftCardAccount", "phone=%s&code=%s"),
    /**
     * Unlike the rest, this path has no client prefix and ends in a fixed service number.
     */
    Request_Get_Advertise("http://%s/api/getAdByService/3", ""),
    Request_Get_Setting("http://%s/client/api/getServerSettings", ""),
    Request_Get_Live_Group("http://%s/client/api/getLiveGroup", ""),
    Request_Get_Vod_Group("http://%s/client/api/getVodGroup", ""),
    /**
     * The ver=2 value is fixed in the template; only the id before it is filled.
     */
    Request_Get_Live_Channel("http://%s/client/api/getLiveChannelsByGroup", "groupid=%s&ver=2"),
    Request_Get_Vod_In_Group("http://%s/client/api/getVodsByGroup", "groupid=%s&ver=2"),
    Request_Get_Vod_Data("http://%s/client/api/getVodData", "vodid=%s&ver=2"),
    Request_Get_Live_Url("http://%s/client/api/getLiveChannelURL", "channelid=%s&ver=2"),
    Request_Get_Vod_Url("http://%s/client/api/getVodURL", "vodid=%s&videoid=%s&ver=2"),
    /**
     * Takes a channel id, then a start and an end time, in that order.
     */
    Request_Get_EPG("http://%s/client/api/getLiveEPG", "id=%s&timestart=%s&timeend=%s"),
    Request_Get_Adult_Live_Group("http://%s/client/api/getAdultGroup", ""),
    Request_Get_Adult_Vod_Group("http://%s/client/api/getAdultVodGroup", ""),
    Request_Get_Adult_Live_Channel("http://%s/client/api/getAdultChannelsByGroup", "groupid=%s&ver=2"),
    Request_Get_Adult_Vod_In_Group("http://%s/client/api/getAdultVodsByGroup", "groupid=%s&ver=2"),
    Request_Get_Adult_Vod_Data("http://%s/client/api/getAdultVodData", "adultvodid=%s&ver=2"),
    Request_Get_Adult_Live_Url("http://%s/client/api/getAdultChannelURL", "channelid=%s&ver=2"),
    Request_Get_Adult_Vod_Url("http://%s/client/api/getAdultVodURL", "adultvodid=%s&videoid=%s&ver=2"),
    Request_Get_Adult_EPG("http://%s/client/api/getAdultEPG", "id=%s&timestart=%s&timeend=%s"),
    Request_Get_Product("http://%s/client/api/getProduct", ""),
    Request_Pay("http://%s/client/api/payByCskynet", "productid=%s"),
    /**
     * History requests take the start and end of the range, in that order.
     */
    Request_Get_Csky_Pay_History("http://%s/client/api/getCskynetHistory", "start=%s&end=%s"),
    Request_Get_Pay_History("http://%s/client/api/getBuysafeHistory", "start=%s&end=%s"),
    Request_Get_Activity_History("http://%s/client/api/getActivityHistory", "start=%s&end=%s"),
    Request_Redeem_Card("http://%s/client/api/redeemGiftCard", "number=%s"),
    Request_Get_Card_History("http://%s/client/api/getGiftCardHistory", "start=%s&end=%s"),
    Request_Get_Pin_Code_Status("http://%s/client/api/getPincode", ""),
    Request_Finish_Reset_Pin_Code("http://%s/client/api/updatePincode", "");

    /**
     * Both getters return the raw templates, which the caller formats.
     */
    String getUrl() {
        return url;
    }
    String getParameter() {
        return parameter;
    }

    private String url;
    private String parameter;
    ServerCommand(String url, String parameter) {
        this.url = url;
        this.parameter = parameter;
    }
}
