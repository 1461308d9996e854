/*
 * Plain data holder for one medicine: id, name, note, daily times in minutes, and a repeat value.
 */
package app.cyrebex;

import java.util.ArrayList;
import java.util.List;

/** Um remédio com um ou mais horários (minutos desde a meia-noite). */
public class Reminder {
    public long id;
    public String name = "";
    public String note = "";
    public List<Integer> times = new ArrayList<>();
    public int every;
}
