/*
 * Carries an organization's traffic service setup, which is its service provider ids and a change
 * history. emptyResult builds one with both arrays empty instead of null. formatHistory turns a
 * history array into printable text, grouped by time.
 */
package com.seltanex.solarnet.messages;

import com.seltanex.util.DateUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class MsgTrafficServiceConfiguration
{
    public String organizationId;

    public String[] serviceProviderIds = new String[0];

    public ChangeHistory[] changeHistory = new ChangeHistory[0];

    public static MsgTrafficServiceConfiguration emptyResult( String orgId )
    {
        MsgTrafficServiceConfiguration result = new MsgTrafficServiceConfiguration();
        result.organizationId = orgId;
        result.changeHistory = new ChangeHistory[0];
        result.serviceProviderIds = new String[0];
        return result;
    }

    public static final class ChangeHistory
    {
        public long time;
        public String user;
        public String description;

        public ChangeHistory()
        {
        }

        public ChangeHistory( String description )
        {
            this.description = description;
        }

        /**
         * Walks the array from last to first, printing a "time user" header whenever the time
         * changes and a blank line between groups; e.g. entries (t1,a,x),(t2,b,y),(t2,b,z) print
         * "t2 b", z, y, a blank line, "t1 a", x. A null array gives an empty string.
         */
        public static String formatHistory( ChangeHistory[] changeHistory )
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );

            if( changeHistory != null )
            {
                long lastTime = -1;
                for( int i = changeHistory.length - 1; i >= 0; i-- )
                {
                    ChangeHistory hist = changeHistory[i];

                    if( hist.time != lastTime )
                    {
                        if( lastTime > -1L )
                            pw.println();
                        pw.println( DateUtil.formatToMinutes( new Date( hist.time ) ) + " " + hist.user );
                        lastTime = hist.time;
                    }

                    pw.println( hist.description );

                }
            }

            pw.close();

            return sw.toString();
        }
    }


}
