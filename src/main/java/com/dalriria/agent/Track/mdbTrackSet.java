/*
 * Describes the track and track_log tables as nested classes of column-name constants and turns
 * them into CREATE TABLE IF NOT EXISTS statements by reflection. Each nested class name is also
 * its table name. Each public field not starting with '_' becomes a column after an autoincrement
 * _id, typed by its name.
 */
package com.dalriria.agent.Track;

import android.provider.BaseColumns;

import java.lang.reflect.Field;

public final class mdbTrackSet {

     public static final class track_log implements BaseColumns {
        public static final String _DATATABLE_NAME="track_log";

        public static final String info="info";
        public static final String id="id";
        public static final String ddate="ddate";
    }

     public static final class track implements BaseColumns {
        public static final String _DATATABLE_NAME="track";

        public static final String id="id";
        public static final String ddate="ddate";

        public static final String latitude="latitude";
        public static final String longitude="longitude";

        public static final String provider="provider";
        public static final String accurasy="accurasy";

        public static final String speed="speed";
    }

    /**
     * Fields come from getFields, which includes the inherited BaseColumns constants; those and
     * _DATATABLE_NAME start with '_' and are skipped. getFields promises no order, so column order
     * may differ from declaration order.
     */
    protected static final String getCREATE_STRING(Class<?> obj) {
        final StringBuilder query=new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(obj.getSimpleName());
        query.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");

        final Field[] field=obj.getFields();

        for (int j = 0; j < field.length; j++) {

                        String f_name=field[j].getName();
                        if (f_name.charAt(0)=='_') continue;

                            query.append(", ").append(f_name);

                            if (f_name.equals("extid") ) {
                                if ("/orders/pkos/visits/sales_return/".contains(obj.getSimpleName())!=true) { query.append(" INTEGER"); }
                                else query.append(" TEXT");
                                continue;
                            }

                            if (f_name.equals("id") ) {
                                query.append(" INTEGER");
                                continue;
                            }



                            // Holds the formatted timestamp text that TrackService writes.
                            if (f_name.equals("ddate") ) {query.append(" TEXT"); continue;}

                            if (f_name.equals("info") ) {query.append(" TEXT"); continue;}

                            // TEXT affinity makes SQLite store the double coordinates as text.
                            if (f_name.equals("latitude") ) {query.append(" TEXT"); continue;}
                            if (f_name.equals("longitude") ) {query.append(" TEXT"); continue;}

                            if (f_name.equals("provider") ) {
                                query.append(" TEXT");
                                continue;
                            }

                            if (f_name.equals("accurasy") ) {
                                query.append(" NUMERIC");
                                continue;
                            }

            if (f_name.equals("speed") ) {
                query.append(" NUMERIC");
                continue;
            }
        }
        // A field whose name matches none of the checks above is added without a declared type.
        query.append(")");

        return query.toString();
    }

    public static final String[] getdbCREATE_STRING() {
        // getClasses returns the public member classes, so adding another public nested class adds
        // its table at the next open.
        Class[] c=mdbTrackSet.class.getClasses();
        final String[] query_CREATE_STRING= new String[c.length];
        for ( int i = 0; i < c.length; i++) {
            query_CREATE_STRING[i]=getCREATE_STRING(c[i]);
        }
        return  query_CREATE_STRING;
    }
}
