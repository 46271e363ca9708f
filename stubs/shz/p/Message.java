// Stand-in for the shz library's Message, which no registry serves: it carries the text of an error.
package shz.p;

public final class Message {
    public static final Message UnsupportedOperationException = new Message("不支持的操作");

    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message serverError(String text) {
        return new Message(text);
    }

    public String getText() {
        return text;
    }
}
