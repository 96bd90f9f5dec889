/*
 * Collects migrated records into one list per kind through the add methods, then serialises
 * everything in toBytes with a PackWriter over an in-memory stream. The header comes from the
 * UploadConfig. Five counted arrays follow in a fixed order: sessions, events (each with a nested
 * array of its parameters), launches, the pages of every SessionPages flattened into one array,
 * and Wi-Fi records. Nothing is encoded until toBytes is called, and the lists only grow, so a
 * later call writes everything added so far.
 */
package com.renvozo.library.analytics.migrate.model;

import com.renvozo.library.analytics.migrate.upload.UploadConfig;
import com.renvozo.library.analytics.sdk.codec.wire.PackWriter;
import com.renvozo.library.analytics.sdk.codec.wire.PackerFactory;
import com.renvozo.library.analytics.sdk.model.WifiEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The old database's complete sessions with their events, launches, pages and Wi-Fi records,
 * written as one record with the same binary writer as the event upload: the header (app key,
 * uid, last upload time, gid, gid status), then one array per kind of record.
 */
public class ReportPacket {
    /**
     * Supplies only the header fields; the arrays come from the lists below.
     */
    private final UploadConfig config;
    private final List<SessionEntity> sessions = new ArrayList<>();
    private final List<EventSessionEntity> events = new ArrayList<>();
    private final List<LaunchEntity> launches = new ArrayList<>();
    private final List<SessionPages> pages = new ArrayList<>();
    private final List<WifiEntity> wifis = new ArrayList<>();

    public ReportPacket(UploadConfig config) {
        this.config = config;
    }

    public void addSession(SessionEntity session) {
        sessions.add(session);
    }

    public void addEvent(EventSessionEntity event) {
        events.add(event);
    }

    public void addLaunch(LaunchEntity launch) {
        launches.add(launch);
    }

    public void addPage(SessionPages sessionPages) {
        pages.add(sessionPages);
    }

    public void addWifiEntities(Collection<WifiEntity> entities) {
        wifis.addAll(entities);
    }

    /**
     * Hands out the internal list itself, not a copy, so sessions added later show up through it.
     */
    public Iterable<SessionEntity> getSessions() {
        return sessions;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PackWriter writer = PackerFactory.getInstance().wrap(bos, null);
        writer.writeString(config.getAppKey());
        writeNullableString(writer, config.getUid());
        // Times are written as raw varints; counts use writeLength and the gid status uses
        // writeInt32.
        writer.writeRawVarint64(config.getLastUploadTime());
        writeNullableString(writer, config.getGid());
        writer.writeInt32(config.getGidStatus());

        writer.beginArray();
        // Each array gives its element count before its entries, so a reader knows how many
        // entries to expect. The count must therefore equal the number of beginEntry calls that
        // follow.
        writer.writeLength(sessions.size());
        for (SessionEntity session : sessions) {
            writer.beginEntry();
            // Ids such as the session id go through writeString directly, with no presence flag,
            // unlike the optional fields written by writeNullableString.
            writer.writeString(session.sessionId);
            writer.writeRawVarint64(session.startTime);
            writer.writeRawVarint64(session.endTime);
            writeNullableString(writer, session.appVersion);
            writeNullableString(writer, session.network);
            writeNullableString(writer, session.abCodes);
        }
        writer.endArray();

        writer.beginArray();
        writer.writeLength(events.size());
        for (EventSessionEntity event : events) {
            writer.beginEntry();
            writer.writeString(event.sessionId);
            writer.writeString(event.eventId);
            writeNullableString(writer, event.label);
            writer.writeRawVarint64(event.startTime);
            writer.writeDouble(event.duration);
            // Each event entry carries its own nested counted array of parameters, closed before
            // the next event entry begins.
            writer.beginArray();
            writer.writeLength(event.events.size());
            for (EventInfo param : event.events) {
                writer.beginEntry();
                writeNullableString(writer, param.eventId);
                writeNullableString(writer, param.eventName);
            }
            writer.endArray();
        }
        writer.endArray();

        writer.beginArray();
        writer.writeLength(launches.size());
        for (LaunchEntity launch : launches) {
            writer.beginEntry();
            writer.writeString(launch.sessionId);
            writer.writeRawVarint64(launch.startTime);
            writer.writeDouble(launch.duration);
            writeNullableString(writer, launch.source);
        }
        writer.endArray();

        // The page array is flat, so its length is the total over all SessionPages. For example,
        // two SessionPages holding 3 and 2 pages give a length of 5 followed by 5 entries, with no
        // grouping by session.
        int pageCount = 0;
        for (SessionPages sessionPages : pages) {
            pageCount += sessionPages.pages.size();
        }
        writer.beginArray();
        writer.writeLength(pageCount);
        for (SessionPages sessionPages : pages) {
            for (PageEntity page : sessionPages.pages) {
                writer.beginEntry();
                writer.writeString(page.sessionId);
                writer.writeString(page.pageId);
                writer.writeRawVarint64(page.startTime);
                writer.writeRawVarint64(page.endTime);
            }
        }
        writer.endArray();

        writer.beginArray();
        writer.writeLength(wifis.size());
        for (WifiEntity wifi : wifis) {
            writer.beginEntry();
            writer.writeString(wifi.sessionId);
            writeNullableString(writer, wifi.name);
            writer.writeRawVarint64(wifi.time);
        }
        writer.endArray();
        // Flushes before toByteArray so that anything the writer still holds reaches the byte
        // stream.
        writer.flush();
        return bos.toByteArray();
    }

    private static void writeNullableString(PackWriter writer, String value) throws IOException {
        // Null and empty are both written as flag 0 with no string, so a reader gets the same
        // bytes for a uid of null and a uid of "".
        if (value == null || value.length() == 0) {
            writer.writeFlag(0);
        } else {
            writer.writeFlag(1);
            writer.writeString(value);
        }
    }
}
