/*
 * Turns a pjsua2 StreamStat into a multi-line text report. describeStream writes an RTCP section
 * and a jitter-buffer section, each replaced by a fixed notice when its object is null, and uses
 * the two append helpers for nested statistics. The helpers only append to the caller's
 * StringBuilder and return nothing, so the order of calls is the order of the text.
 */
package app.helpers;

import org.pjsip.pjsua2.MathStat;
import org.pjsip.pjsua2.RtcpStreamStat;
import org.pjsip.pjsua2.StreamStat;

public class StreamStatFormatter {

    /**
     * Writes eol first and then the mean and last values; callers inside parentheses pass an empty
     * eol so the pair stays on one line, for example "Rtt: (Mean:12  Last:9)".
     */
    public static void appendMathStat( StringBuilder sb, String eol, MathStat state ) {
        sb.append( eol );
        sb.append( "Mean:" );
        sb.append( state.getMean() );
        sb.append( "  " );
        sb.append( "Last:" );
        sb.append( state.getLast() );
    }

    /**
     * Each counter is preceded by eol; with the empty eol used by describeStream they run together
     * on one line, separated only by the leading spaces in the labels, and end with the jitter and
     * loss-period pairs in parentheses.
     */
    public static void appendRtcpStat(StringBuilder sb, String eol, RtcpStreamStat rs) {
        sb.append( eol );
        sb.append( "Pkt:" );
        sb.append( rs.getPkt() );
        sb.append( eol );
        sb.append( " Loss:" );
        sb.append( rs.getLoss() );
        sb.append( eol );
        sb.append( " Discard:" );
        sb.append( rs.getDiscard() );
        sb.append( eol );
        sb.append( " Dup:" );
        sb.append( rs.getDup() );
        sb.append( eol );
        sb.append( " Reorder:" );
        sb.append( rs.getReorder() );
        sb.append( eol );
        sb.append( " UpdateCount:" );
        sb.append( rs.getUpdateCount() );
        sb.append( eol );
        sb.append( " Bytes:" );
        sb.append( rs.getBytes() );
        sb.append( eol );
        sb.append( " JitterUsec: (" );
        appendMathStat( sb, "", rs.getJitterUsec() );
        sb.append( ") LossPeriod: (" );
        appendMathStat( sb, "", rs.getLossPeriodUsec() );
        sb.append( ")" );

    }

    public static String describeStream( StreamStat streamStat ) {
        // A null argument yields a message instead of an exception, so callers can log the result
        // without checking it first.
        if ( streamStat == null ) {
            return "StreamStats is null";
        }
        StringBuilder sb = new StringBuilder();
        // The jitter-buffer fields below are joined with two spaces instead of eol, so that
        // section forms a single line.
        String eol = "\n";
        // This section reads the round-trip time, the raw jitter and IPDV pairs, and the receive
        // and transmit counters; every field calls getRtcp() again.
        if ( streamStat.getRtcp() != null ) {
            sb.append( "Stats:" );
            sb.append( eol );
            sb.append( "\tRtpTxLastSeq: " );
            sb.append( streamStat.getRtcp().getRtpTxLastSeq() );
            sb.append( eol );
            sb.append( "\tRtpTxLastTs: " );
            sb.append( streamStat.getRtcp().getRtpTxLastTs() );
            sb.append( eol );
            sb.append( "\tRtt: (" );
            appendMathStat( sb, "", streamStat.getRtcp().getRttUsec() );
            sb.append( ")" );
            sb.append( eol );
            sb.append( "\tRxIpdv: (" );
            appendMathStat( sb, "", streamStat.getRtcp().getRxIpdvUsec() );
            sb.append( ")" );
            sb.append( eol );
            sb.append( "\tRxRawJitter: (" );
            appendMathStat( sb, "", streamStat.getRtcp().getRxRawJitterUsec() );
            sb.append( ")" );
            sb.append( eol );
            sb.append( "\tRxStat:\t(" );
            appendRtcpStat( sb, "", streamStat.getRtcp().getRxStat() );
            sb.append( ")" );
            sb.append( eol );

            sb.append( "\tTxStat: (" );
            appendRtcpStat( sb, "", streamStat.getRtcp().getTxStat() );
            sb.append( ")" );
            sb.append( eol );
        } else {
            sb.append( "RTCP Stats: are Null" );
            sb.append( eol );
        }

        if ( streamStat.getJbuf() != null ) {
            sb.append( "RTCP JBUF:" );
            sb.append( eol );
            sb.append( "  Burst: " );
            sb.append( streamStat.getJbuf().getBurst() );
            sb.append( "  " );
            sb.append( "AvgBurst: " );
            sb.append( streamStat.getJbuf().getAvgBurst() );
            sb.append( "  " );
            sb.append( "DevDelayMsec: " );
            // Both delays are already in milliseconds and are printed as is.
            sb.append( streamStat.getJbuf().getDevDelayMsec() );
            sb.append( "  " );
            sb.append( "AvgDelayMsec: " );
            sb.append( streamStat.getJbuf().getAvgDelayMsec() );
            sb.append( "  " );
            sb.append( "FrameSize: " );
            sb.append( streamStat.getJbuf().getFrameSize() );
            sb.append( "  " );
            sb.append( "Discard: " );
            sb.append( streamStat.getJbuf().getDiscard() );
            sb.append( "  " );
            sb.append( "Empty: " );
            sb.append( streamStat.getJbuf().getEmpty() );
            sb.append( "  " );
            sb.append( "Lost: " );
            sb.append( streamStat.getJbuf().getLost() );
            sb.append( "  " );
            sb.append( "Size: " );
            sb.append( streamStat.getJbuf().getSize() );
        } else {
            sb.append( "RTCP JBUF: is Null" );
            sb.append( eol );
        }


        return sb.toString();
    }
}
