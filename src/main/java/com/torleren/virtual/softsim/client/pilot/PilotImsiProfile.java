/*
 * Holds one pilot profile as parsed from input and turns it into a SQL value tuple for the
 * pilot_profile INSERT that PilotImsiManager builds.
 */
package com.torleren.virtual.softsim.client.pilot;

import com.google.common.base.Joiner;

import java.util.List;

public class PilotImsiProfile {
    private static final char LIST_SPLITTER = ';';

    /**
     * The field names match the table's column names, and toSql writes the fields in the order of
     * PilotImsiManager.INSERT_PREFIX.
     */
    private String imsi;
    private String ki;
    private String opc;
    private String iccid;
    private String acc;
    private String spn;
    private String apn;
    private int rat;
    private String hplmn;
    private List<String> ehplmns;
    private String rplmn;
    private List<String> oplmns;
    private List<String> fplmns;
    private int sim_type;
    private int secure_environment;
    private boolean is_pilot;
    private long expiration_time;

    /**
     * Every value, numbers included, is written as a quoted literal, and is_pilot becomes '1' or
     * '0'. Each list is joined with ';', so an empty list becomes ''. List elements must not
     * contain ';' if they are to split back the same way.
     */
    public String toSql() {
        String sql = "( '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s' )";
        return String.format(sql, escape(imsi), escape(ki), escape(opc), escape(iccid), escape(acc), escape(spn),
                escape(apn), rat, escape(hplmn),
                escape(Joiner.on(LIST_SPLITTER).join(ehplmns)),
                escape(rplmn),
                escape(Joiner.on(LIST_SPLITTER).join(oplmns)),
                escape(Joiner.on(LIST_SPLITTER).join(fplmns)),
                sim_type, secure_environment, is_pilot ? "1" : "0", expiration_time);
    }

    // Doubles single quotes so a value cannot end the SQL string literal early
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
