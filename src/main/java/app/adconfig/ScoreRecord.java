/*
 * Gson maps a score, a day string and a boolean flag, each under the same-named JSON key.
 */
package app.adconfig;

import com.google.gson.annotations.SerializedName;

public class ScoreRecord {
    @SerializedName("score")
    public int score;

    @SerializedName("day")
    public String day;

    @SerializedName("hasScored")
    public boolean hasScored;

}
