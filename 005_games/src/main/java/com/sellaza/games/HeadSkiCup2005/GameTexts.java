/*
 * Holds the game's fixed on-screen texts as static string arrays, one entry per displayed line or
 * menu item, plus a two-dimensional array of tutorial pages. Several entries are built by
 * concatenating the key-label fields of SkiRaceCanvas. Because of that, their final wording
 * depends on the values those fields hold when this class is first initialized. With the labels
 * HCMain assigns, the speed-plus line reads "6 SPEED PLUS" and the select line reads "5 SELECT".
 */
package com.sellaza.games.HeadSkiCup2005;

// IMPORTANT:  All symbols in the texts
// must be in upper case.

public final class GameTexts {

    /**
     * Each entry is one short line of the about screen, and entries holding a single space act as
     * blank spacer lines. The control lines are evaluated once, at class initialization, so with
     * HCMain's labels the fifth entry becomes "2/8 UP/DOWN".
     */
    public static final String[] aboutText = {
        "SUMMIT", "SKI CUP 2005", " ", "CONTROLS:",
        SkiRaceCanvas.helpText + "/" + SkiRaceCanvas.aboutText + " UP/DOWN",
        SkiRaceCanvas.creditsText + " SPEED PLUS",
        SkiRaceCanvas.copyrightText + " SPEED MINUS",
        "0 IN-GAME MENU",
        SkiRaceCanvas.versionText + " SELECT", " ",
        "WINTER SEASON", "SKI WORLD CUP!",
        "RACE ON ALL", "20 TRACKS AND",
        "SKI INBETWEEN", "THE FLAG PAIRS.",
        "OUTSIDE OF THE", "FLAGS YOU GET",
        "PENALTY TIME.",  "THE ARROW SHOWS",
        "THE POSITION OF", "THE NEXT FLAGS.",
        "IN DEEP SNOW", "MODE YOU HAVE",
        "TO AVOID TO SKI", "INTO ANY OF THE",
        "OBSTACLES.", "HAVE GREAT FUN",
        "IN THE SNOW.", " ",
        "SUMMIT SKI CUP", "IS (C)",
        "BY ACMESOFT.", "WWW.ACMESOFT.EXAMPLE",
        " ", "SUMMIT",
        "AND SUMMIT SKI", "ARE REGISTERED",
        "TRADEMARKS OF", "SUMMIT CORP.",
        "WWW.SUMMIT.EXAMPLE" };

	/**
	 * Twenty track names, matching the "20 TRACKS" promised in the about text.
	 */
	public static final String[] trackNames = {
        "LACK LUISE", "PORK CITY", "ST. MAURITZ", "FLOCHOU",
        "KATZBOHEL", "MARIBURGER", "GORMISX", "SAN ANTONIO",
        "CHAMPIONIX", "SISTRIERS", "QUITFELL", "CANTINA",
        "ODLIBODEN", "SCHLATZING", "WARNGEN", "BORNNEO",
        "ANNEXIO", "INNSPROOK", "LENDERHEIZE", "LOOSANA" };

    public static final String[] slopeNames = {
        "SKIFORFUN", "WOODY", "SCHWARZWALD", "STONEHENGE", "SKIMANIAC",
        "EVEREST", "SKIZOPHREN", "ICELAND", "FREESTILL", "SKIBANG" };

	/**
	 * Thirty names, and the first entry is the generic "PLAYER" label rather than an initialled
	 * name.
	 */
	public static final String[] playerNames = {
        "PLAYER", "H.MAJOR", "B.REICHT", "S.EVERHARDER", "L.KISS",
        "B.MULLER", "D.ROLFES", "M.WOLCHKOFER", "H.KNEISS", "K.A.ARMMOD",
        "K.PARLANDA", "D.COUPE", "B.SOULBAKER", "F.STRUBBL", "A.HAFMANN",
        "C.GRABBER", "A.L.SWINDAHL", "G.ROCKA", "P.JARBIN", "B.KERNEL",
        "M.PANGER", "A.DENIERAT", "H.TRANCKL", "S.ZUBRIKKEN", "P.BOURGEOISAT",
        "M.MOILKK", "D.SALMONELLI", "D.DEFACTO", "I.KASTELUC", "T.GRANNY" };

    public static final String[] mainMenuItems = {
        "START", "OPTIONS", "BEST TIMES", "INFO", "END" };

    public static final String[] yesNoItems = { "YES", "NO" };

    public static final String[] backItems = { "", "BACK" };

    public static final String[] musicItems = { "MUSIC " };

    public static final String[] cupItems = {
        "WORLD CUP", "DEEP SNOW", "BACK" };

    public static final String[] trackTypeItems = {
        "WORLD CUP", "TRAINING", "DEEP SNOW", "BACK" };

    public static final String[] chooseTrackItems = {
        "CHOOSE TRACK", "MAIN MENU" };

    public static final String[] rankingItems = { " ", "RANKING" };

    public static final String[] resultItems = {
        "SHOW RANKING", "NEXT TRACK" };

    public static final String[] rankMessage = {
        "YOU MADE THE", " ", "RANK!", " ", "MAIN MENU" };

    public static final String[] pauseItems = {
        "CONTINUE", "OPTIONS", "HELP", "MAIN MENU" };

    /**
     * startItems and courseCardItems differ only in their last entry.
     */
    public static final String[] startItems = {
        "", "", " ", "START", "BACK" };

    public static final String[] courseCardItems = {
        "", "", " ", "START", "MAIN MENU" };

    public static final String[] winMessage = {
        "WELL DONE", "YOU ARE THE", "WORLD CHAMPION!" };

    /**
     * Six tutorial pages of four or five lines each. Pages two and three take their key hints from
     * the SkiRaceCanvas labels. With HCMain's values they read "WITH KEY 6." for speeding up and
     * "WITH KEY 2." for skiing upward.
     */
    public static final String[][] tutorialLines = {
        { "GET READY. SKI", "INBETWEEN THE", "FLAG PAIRS AS", "FAST AS YOU", "CAN." },
        { "SPEED UP ", "WITH KEY " + SkiRaceCanvas.creditsText + ".",
          "SLOW DOWN", "WITH KEY " + SkiRaceCanvas.copyrightText + "." },
        { "SKI UPWARD", "WITH KEY " + SkiRaceCanvas.helpText + ".",
          "SKI DOWNWARD", "WITH KEY " + SkiRaceCanvas.aboutText + "." },
        { "DO NOT MISS", "ANY FLAGS.", "IT MEANS", "PENALTY TIME." },
        { "IN THE DEEP", "SNOW MODE YOU", "HAVE TO AVOID",
          "TO SKI INTO", "OBSTACLES." },
        { "KEY 0 PAUSES", "THE GAME.", "HAVE FUN ON", "THE TRACKS!" }
    };

}
