/*
 * Reads an M3U playlist file and turns its tracks into segments, each with an absolute start time
 * taken from a timestamp inside the track URI. It then maps between a playback offset in
 * milliseconds and absolute time. loadPlaylist parses the file and hands the result to
 * parseSegments, which fills the shared lists: timeline on every parse, and segments, seekRanges
 * and markers only when discontinuities are not ignored. The locate and compute methods read those
 * lists afterwards, so calling them before a playlist is loaded yields time 0, or null from
 * locateInSegments. setSegments replaces the segment list alone.
 */
package com.syvolin.cloud.newCloud.util;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.TrackData;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.syvolin.base.http.ServerInfo;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.util.DateUtils2;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudVideoParser {

    /**
     * Ordered segments used by the offset and time conversions; rebuilt on every parse, including
     * when discontinuities are ignored.
     */
    private CopyOnWriteArrayList<Segment> timeline;

    /**
     * Segments read by locateInSegments; refilled only by a parse that keeps discontinuities, or
     * by setSegments.
     */
    private CopyOnWriteArrayList<Segment> segments;
    /**
     * Spans of absolute time made by merging neighbouring segments; the last span's end caps the
     * time returned by locateInSegments.
     */
    private CopyOnWriteArrayList<SeekRange> seekRanges;
    /**
     * Absolute times that start a section: discontinuity tracks, the first segment, and each new
     * range opened in speed mode.
     */
    private CopyOnWriteArrayList<Marker> markers;


    /**
     * Matches four digits, Y, then two digits each followed by M, D, H, M and S; parseStartTime
     * reads the first match in a URI.
     */
    static Pattern timePattern = Pattern.compile("(\\d{4}Y\\d{2}M\\d{2}D\\d{2}H\\d{2}M\\d{2}S)");

    /**
     * Builds the shared lists from the playlist's tracks in order; a null playlist leaves
     * everything unchanged. Durations go from seconds to milliseconds by truncation, so 2.5 s
     * becomes 2500 ms. With ignoreDiscontinuity only timeline is rebuilt, and segments, seekRanges
     * and markers keep their earlier contents; otherwise all four are cleared and rebuilt
     * together. The lists are created lazily, so the getters return null until a parse creates
     * them.
     */
    private void parseSegments(Playlist playlist, boolean ignoreDiscontinuity, boolean doubleSpeedPlay, int speedStep, ServerInfo.ServerLocation serverLocation) {
        if (playlist == null) return;
        List<TrackData> list = playlist.getMediaPlaylist().getTracks();
        if (segments == null) {
            segments = new CopyOnWriteArrayList<>();
        }
        if (seekRanges == null) {
            seekRanges = new CopyOnWriteArrayList<>();
        }
        if (markers == null) {
            markers = new CopyOnWriteArrayList<>();
        }
        synchronized (this) {
            if (timeline == null) {
                timeline = new CopyOnWriteArrayList<>();
            }
        }
        // In this mode no ranges or markers are computed; the timeline is emptied and refilled
        // with one Segment per track.
        if (ignoreDiscontinuity) {
            synchronized (this) {
                timeline.clear();
            }
            for (TrackData segment : list) {
                Segment seg = new Segment();
                seg.duration = (long) (segment.getTrackInfo().duration * 1000);
                seg.path = segment.getUri();
                // Negation of hasDiscontinuity(). Segments where this ends up false get a Marker at their start
                // time.
                seg.discontinuity = !segment.hasDiscontinuity();
                seg.startTime = parseStartTime(seg.path, serverLocation);
                synchronized (this) {
                    timeline.add(seg);
                }
            }
        } else {
            // Everything is emptied first so the ranges and markers built below describe only this
            // playlist.
            markers.clear();
            segments.clear();
            seekRanges.clear();
            synchronized (this) {
                if (timeline != null) {
                    timeline.clear();
                }
            }
            // previousEnd holds the end of the current range; 0 means nothing has been seen yet,
            // which makes the first segment open a new SeekRange before the extend branches can
            // use seekRange.
            long previousEnd = 0;
            SeekRange seekRange = null;
            for (TrackData segment : list) {
                Segment seg = new Segment();
                seg.duration = (long) (segment.getTrackInfo().duration * 1000);
                seg.path = segment.getUri();
                seg.discontinuity = !segment.hasDiscontinuity();
                seg.startTime = parseStartTime(seg.path, serverLocation);
                // A track that carries a discontinuity tag gets a Marker at its start time.
                if (!seg.discontinuity) {
                    Marker newBreak = new Marker();
                    newBreak.time = seg.startTime;
                    markers.add(newBreak);
                }
                // From the second track on, if the first marker is later than the first segment's
                // start, or there is none, a marker at that start is inserted at index 0. It is
                // added only once a later track starts after the first segment.
                if (segments != null && segments.size() > 0 && markers != null) {
                    if (markers.size() == 0 || markers.get(0).time > segments.get(0).startTime) {
                        if (seg.startTime > segments.get(0).startTime) {
                            Marker newBreak = new Marker();
                            newBreak.time = segments.get(0).startTime;
                            markers.add(0, newBreak);
                        }
                    }
                }
                // In speed playback each segment covers its duration times a factor of real time:
                // 4 when speedStep is 4 or more, 2 when it is 2 or 3. A new range opens when the
                // gap since the previous range end exceeds one segment duration. For speedStep 2,
                // a 2000 ms segment at T gives a range from T to T+4000; a next 2000 ms segment at
                // T+5000 (gap 1000) extends it to end T+9000, length 9000.
                if (doubleSpeedPlay && speedStep >= 2) {
                    if (speedStep >= 4) {
                        if (previousEnd == 0 || (seg.startTime - previousEnd) > seg.duration) {
                            seekRange = new SeekRange();
                            seekRange.start = seg.startTime;
                            seekRange.length = seg.duration * 4;
                            seekRange.end = seg.startTime + seg.duration * 4;
                            // Skips a second marker when the discontinuity check above already
                            // added one at this start time.
                            if (markers.isEmpty() || markers.get(markers.size() - 1).time != seg.startTime) {
                                Marker newBreak = new Marker();
                                newBreak.time = seg.startTime;
                                markers.add(newBreak);
                            }
                            seekRanges.add(seekRange);
                        } else {
                            seekRange.length = (seg.startTime - seekRange.start) + seg.duration * 4;
                            seekRange.end = seg.startTime + seg.duration * 4;
                        }
                        previousEnd = seg.startTime + seg.duration * 4;
                    } else {
                        if (previousEnd == 0 || (seg.startTime - previousEnd) > seg.duration) {
                            seekRange = new SeekRange();
                            seekRange.start = seg.startTime;
                            seekRange.length = seg.duration * 2;
                            seekRange.end = seg.startTime + seg.duration * 2;
                            if (markers.isEmpty() || markers.get(markers.size() - 1).time != seg.startTime) {
                                Marker newBreak = new Marker();
                                newBreak.time = seg.startTime;
                                markers.add(newBreak);
                            }
                            seekRanges.add(seekRange);
                        } else {
                            seekRange.length = (seg.startTime - seekRange.start) + seg.duration * 2;
                            seekRange.end = seg.startTime + seg.duration * 2;
                        }
                        previousEnd = seg.startTime + seg.duration * 2;
                    }
                } else {
                    // At normal speed, a segment whose start lies within 5000 ms of the previous
                    // end, on either side, joins the current range. Example: a 6000 ms range from
                    // T ends at T+6000; a 6000 ms segment at T+9000 (3000 ms away) extends it to
                    // T+15000 with length 15000, while one at T+20000 opens a new range.
                    if (previousEnd != 0 && Math.abs(seg.startTime - previousEnd) < 5000) {
                        seekRange.length = (seg.startTime - seekRange.start) + seg.duration;
                        seekRange.end = seg.startTime + seg.duration;
                    } else {
                        seekRange = new SeekRange();
                        seekRange.start = seg.startTime;
                        seekRange.length = seg.duration;
                        seekRange.end = seg.startTime + seg.duration;
                        seekRanges.add(seekRange);
                    }
                    previousEnd = seg.startTime + seg.duration;
                }
                segments.add(seg);
                timeline.add(seg);
            }
        }
        // In ignoreDiscontinuity mode the ranges logged here are those kept from an earlier parse.
        for (SeekRange seekRange : seekRanges) {
            AppLogger.debugWithTag("TAG", "parse seekbar start time " + DateUtils2.formatDateTimeSeconds(seekRange.start) + " end time = " + DateUtils2.formatDateTimeSeconds(seekRange.end));
        }
    }

    /**
     * Returns the epoch milliseconds of the first timestamp found in the path, read as GMT+8 for
     * the CHINA location and GMT+0 for any other. Returns 0 when the path has no match or the
     * matched text fails to parse. A new SimpleDateFormat is built on each call.
     */
    public static long parseStartTime(String path, ServerInfo.ServerLocation serverLocation) {
        Matcher matcher = timePattern.matcher(path);
        if (matcher.find()) {
            String s = matcher.group(0);
            DateFormat dateFormat = new SimpleDateFormat("yyyy'Y'MM'M'dd'D'HH'H'mm'M'ss'S'");
            if (serverLocation == ServerInfo.ServerLocation.CHINA) {
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            } else {
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            }
            try {
                Date date = dateFormat.parse(s);
                return date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }


    /**
     * Maps a playback offset in ms to absolute time over timeline. Durations are summed until the
     * total passes seekPos; the time is the matched segment's real end minus the remaining offset,
     * both scaled by the speed factor (1, 2, or 4 for any other speedStep). Example at speed 1,
     * with 6000 ms segments at T and T+10000: seekPos 8000 lands in the second with 4000
     * remaining, giving T+12000.
     */
    public SeekResult locateSeekPoint(int seekPos, int speedStep) {
        long sentinelTime = 0;
        long elapsed = 0;
        if (timeline != null) {
            long offset;
            for (Segment segment : timeline) {
                elapsed += segment.duration;
                if (seekPos < elapsed) {
                    offset = elapsed - seekPos;
                    if (speedStep == 1) {
                        sentinelTime = (segment.startTime + segment.duration) - offset;
                    } else if (speedStep == 2) {
                        sentinelTime = (segment.startTime + segment.duration * 2) - offset * 2;
                    } else {
                        sentinelTime = (segment.startTime + segment.duration * 4) - offset * 4;
                    }
                    break;
                }
            }
            // A time of 0, from no match or from the computation, falls back to the last segment's
            // start; a null or empty timeline leaves 0.
            if (sentinelTime == 0) {
                if (timeline.size() > 0) {
                    sentinelTime = timeline.get(timeline.size() - 1).startTime;
                }
            }
        }
        // The offset is passed through unchanged; only the time is computed.
        return new SeekResult(seekPos, sentinelTime);
    }


    /**
     * Same lookup as locateSeekPoint with a different fallback: each segment passed without a
     * match sets the time to the last segment's end (start plus duration). A seekPos beyond the
     * total therefore yields the end of the timeline, and a null or empty timeline yields 0.
     */
    public SeekResult locateSeekPointFromStart(int seekPos, int speedStep) {
        long elapsed = 0;
        long sentinelTime = 0;
        if (timeline != null) {
            long offset;
            for (Segment segment : timeline) {
                elapsed += segment.duration;
                if (seekPos < elapsed) {
                    offset = elapsed - seekPos;
                    if (speedStep == 1) {
                        sentinelTime = (segment.startTime + segment.duration) - offset;
                    } else if (speedStep == 2) {
                        sentinelTime = (segment.startTime + segment.duration * 2) - offset * 2;
                    } else {
                        sentinelTime = (segment.startTime + segment.duration * 4) - offset * 4;
                    }
                    break;
                } else {
                    if (timeline.size() > 0) {
                        sentinelTime = timeline.get(timeline.size() - 1).startTime + timeline.get(timeline.size() - 1).duration;
                    }
                }
            }
        }
        return new SeekResult(seekPos, sentinelTime);
    }


    /**
     * One playlist track: startTime is epoch ms parsed from the path, and duration is in ms.
     */
    public static class Segment {
        public long startTime;
        public long duration;
        public String path;
        public boolean discontinuity;
    }

    /**
     * A span of absolute time in ms; parseSegments keeps end equal to start plus length when it
     * creates or extends a range.
     */
    public static class SeekRange {
        public long start;
        public long end;
        public long length;
    }


    public static class Marker {
        public long time;
    }

    public static class SeekResult {
        public int offset;//当前相对播放进度
        public long time;//当前实际播放绝对时间,单位:ms

        public SeekResult(int offset, long time) {
            this.offset = offset;
            this.time = time;
        }
    }

    /**
     * Returns the list object itself, so its contents change when a later parse that keeps
     * discontinuities clears and refills it.
     */
    public CopyOnWriteArrayList<Marker> getMarkers() {
        return markers;
    }


    /**
     * Converts an absolute time in ms to a playback offset over segments and returns it with the
     * possibly adjusted time; null if segments was never created. The offset is the sum of
     * durations before the matching segment plus the position inside it. A time before the first
     * segment snaps to its start; a time in a gap snaps to the next segment's start. Example: 6000
     * ms segments at T and T+10000 with target T+8000 snap to T+10000 with offset 6000, returned
     * as 7000.
     */
    public SeekResult locateInSegments(long targetTime) {
        if (segments == null) {
            return null;
        }
        int result = 0;
        long startTime = 0;
        long endTime = 0;
        if (segments.size() > 0) {
            startTime = segments.get(0).startTime;
            endTime = segments.get(0).startTime + segments.get(0).duration;
        }
        long sentinelTime = 0;
        boolean located = false;
        for (Segment segment : segments) {
            //expected time is ahead of start time
            if (targetTime < startTime) {
                targetTime = startTime;
                located = true;
                break;
            }
            //in segments find the exact offset
            if (targetTime >= segment.startTime && targetTime <= segment.startTime + segment.duration) {
                result += targetTime - segment.startTime;
                located = true;
                break;
            } else if (targetTime < segment.startTime && targetTime > endTime) {
                targetTime = segment.startTime;
                located = true;
                break;
            }
            result += segment.duration;
            endTime = segment.startTime + segment.duration;
            sentinelTime = segment.startTime + segment.duration;
            // Reached only when no segment matched. On the last segment the total is pulled back
            // 2000 ms, unless it is 2000 ms or less.
            if (segments.get(segments.size() - 1) == segment) {
                if (result > 2000) {
                    result -= 2000;
                }
            }
        }
        // 未命中任何分段时取最后一段的结束时间
        if (!located) {
            // With an empty list this leaves time 0, and the offset comes back as 1000.
            targetTime = sentinelTime;
        }

        // When seekRanges holds at least one entry, the time is clamped to the last
        // range's end.
        if (seekRanges != null && !seekRanges.isEmpty() && targetTime > seekRanges.get(seekRanges.size() - 1).end) {
            targetTime = seekRanges.get(seekRanges.size() - 1).end;
        }
        // Every returned offset is 1000 ms past the summed position, including the snapped and
        // clamped cases.
        result += 1000;
        return new SeekResult(result, targetTime);
    }

    //计算指定时间对应的播放进度
    public SeekResult computeOffsetForTime(long targetTime, int speedStep) {//ms
        // Times at or before the first timeline start give 0. Times at or after the last start
        // give the total duration minus 30000 ms, which is negative for totals under 30000 ms. In
        // between, durations of earlier segments are summed and the position inside the matching
        // segment k is added, capped at its duration.
        int result = 0;
        // Any exception is logged, and the offset summed so far is returned with the target time
        // unchanged.
        try {
            if (timeline == null || timeline.size() <= 0) {
            } else {
                if (targetTime <= timeline.get(0).startTime) {
                } else if (targetTime >= timeline.get(timeline.size() - 1).startTime) {
                    for (Segment segment : timeline) {
                        result += segment.duration;
                    }
                    result -= 30000;
                } else {
                    for (int k = 0; k < timeline.size() - 1; k++) {
                        if (targetTime >= timeline.get(k).startTime && targetTime < timeline.get(k + 1).startTime) {
                            // Inside segment k the real elapsed time is divided by the speed
                            // factor. At speedStep 2, a 6000 ms segment at S with target S+4000
                            // has real end S+12000 and adds 4000/2 = 2000 ms; a target at or past
                            // the real end adds the full duration.
                            if (speedStep == 1) {
                                long result1 = targetTime - timeline.get(k).startTime;
                                if (result1 > timeline.get(k).duration) {
                                    result += timeline.get(k).duration;
                                } else {
                                    result += result1;
                                }
                            } else if (speedStep == 2) {
                                long endTime = timeline.get(k).startTime + timeline.get(k).duration * 2;
                                if (targetTime >= endTime) {
                                    result += timeline.get(k).duration;
                                } else {
                                    if ((endTime - targetTime) / 2 <= timeline.get(k).duration) {
                                        long result1 = (targetTime - timeline.get(k).startTime) / 2;
                                        result += result1;
                                    } else {
                                        result += timeline.get(k).duration;
                                    }
                                }
                            } else {
                                // Any speedStep other than 1 or 2 uses factor 4.
                                long endTime = timeline.get(k).startTime + timeline.get(k).duration * 4;
                                if (targetTime >= endTime) {
                                    result += timeline.get(k).duration;
                                } else {
                                    if ((endTime - targetTime) / 4 <= timeline.get(k).duration) {
                                        long result1 = (targetTime - timeline.get(k).startTime) / 4;
                                        result += result1;
                                    } else {
                                        result += timeline.get(k).duration;
                                    }
                                }
                            }
                            break;
                        } else {
                            if (k >= 0 && k < timeline.size()) {
                                result += timeline.get(k).duration;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new SeekResult(result, targetTime);
    }

    public CopyOnWriteArrayList<SeekRange> getSeekRanges() {
        return seekRanges;
    }

    public CopyOnWriteArrayList<Segment> getSegments() {
        return segments;
    }

    /**
     * Reads the file as UTF-8 extended M3U in lenient mode and passes it to parseSegments. Any
     * failure, including a missing file, is rethrown as ParserException carrying only the original
     * message. The stream is closed in finally whether parsing succeeds or not.
     */
    public void loadPlaylist(String filePath, boolean ignoreDiscontinuity, boolean doubleSpeedPlay, int speedStep, ServerInfo.ServerLocation serverLocation) throws IOException, ParserException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            PlaylistParser parser = new PlaylistParser(fileInputStream, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT);
            Playlist m3UData = parser.parse();
            AppLogger.errorWithTag("timing", "time2:" + System.currentTimeMillis());
            parseSegments(m3UData, ignoreDiscontinuity, doubleSpeedPlay, speedStep, serverLocation);
            AppLogger.errorWithTag("timing", "time3:" + System.currentTimeMillis());
        } catch (Exception e) {
            throw new ParserException(e.getMessage());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the contents of segments with the given elements, which locateInSegments then uses.
     * timeline, seekRanges and markers stay as they were, so they may no longer match the new
     * list.
     */
    public void setSegments(List<Segment> s) {
        if (segments == null) {
            segments = new CopyOnWriteArrayList<>();
        }
        segments.clear();
        segments.addAll(s);
    }

    /**
     * Checked exception thrown by loadPlaylist; it keeps only the underlying message, not the
     * exception as a cause.
     */
    public static class ParserException extends Exception {

        public ParserException(String message) {
            super(message);
        }
    }


}
