/*
 * Gson maps this class from JSON into interstitial settings: three lists of small nested int pairs
 * plus single numeric thresholds and rates. Each field is bound by @SerializedName, and most of
 * those keys differ from the Java name, so a field can be renamed freely while the annotation
 * string must still match the JSON key. Each nested class has a no-argument constructor and a
 * two-argument one, which InterstitialConfigLoader uses to build its defaults.
 */
package app.adconfig;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InterstitialConfig {
 @SerializedName("installDay")
    public List<InstallDayRule> installDayRules;
/**
 * An absent key leaves Java's default 0 here and in the numeric fields below; the loader then
 * replaces any value of 0 or less with its own default.
 */
@SerializedName("levelLimit")
    public int levelLimit;
@SerializedName("decayRate")
    public double decayRate;
@SerializedName("action")
    public List<ActionRule> actionRules;
@SerializedName("cdTime")
    public List<CoolDownEntry> coolDownTimes;

@SerializedName("completePlayCount")
    public int completePlayCount;
@SerializedName("completePlayRate")
    public double completePlayRate;
@SerializedName("diffUserRate")
    public double diffUserRate;

    public static class InstallDayRule {
        public InstallDayRule() {
        }

        public InstallDayRule(int day, int time) {
            this.day = day;
            this.time = time;
        }

        @SerializedName("day")
        public int day;
        @SerializedName("time")
        public int time;
    }

    public static class ActionRule {
        public ActionRule() {
        }

        public ActionRule(int type, int score) {
            this.type = type;
            this.score = score;
        }

        @SerializedName("type")
        public int type;
        @SerializedName("score")
        public int score;
    }

    public static class CoolDownEntry {
public CoolDownEntry(){

}

        public CoolDownEntry(int score, int time) {
            this.score = score;
            this.time = time;
        }

        @SerializedName("score")
        public int score;
        @SerializedName("time")
        public int time;
    }
}
