package app.race;

public final class Entry {
    int rank;
    String name;
    int time;
    int score;
    String note;
}
