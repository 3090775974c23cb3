package sample.core;

public class Channel {
    private String phone = ""; //номер телефона абонента
    private long channelId = -1L; //номер объекта, то есть ID. Пока не используется.
    private String comment = ""; //комментарий
    private ChannelRegimeType regimeType = ChannelRegimeType.UNKNOWN; // enum режим работы канала

    public String getPhone() {
        return phone;
    }

    /**
     * Only the phone is set here, so id, comment and regime keep their defaults.
     */
    public Channel(String phone) {
        this.phone = phone;
    }
}
