package app.config.result;

/** Base of the online-config results. */
public class ConfigResultBase {
}
