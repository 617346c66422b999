/*
 * Holds one game's name, id, image address, type name and play count, read only through getters.
 */
package common.app.core.game;

/**
 * A recommended game as the list answer gives it.
 */
public class GameInfo {
    public String subject;
    public int gameId;
    public String imageUrl;
    public String typeName;
    public int playNum;

    /**
     * Values are only read back after this; the fields are public, so other code can still change
     * them.
     */
    public GameInfo(String subject, int gameId, String imageUrl, String typeName, int playNum) {
        this.subject = subject;
        this.gameId = gameId;
        this.imageUrl = imageUrl;
        this.typeName = typeName;
        this.playNum = playNum;
    }

    public String getSubject() {
        return subject;
    }

    public int getGameId() {
        return gameId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getPlayNum() {
        return playNum;
    }
}
