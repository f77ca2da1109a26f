/*
 * Streams a GPX document through SAX and reports its tracks to a callback as they are read, rather
 * than building the whole file in memory. A track is announced when its first point starts,
 * carrying any name read before that point. Its points then follow in batches of up to 500, and
 * the remainder is sent when the track element ends. Point coordinates become integers scaled by
 * one million, elevation is rounded, and point times are read as XML Schema date-times converted
 * with UTC.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.domain.Coordinates;
import com.obsatro.navcloud.client.domain.GpxVersion;
import com.obsatro.navcloud.client.domain.Track;
import com.obsatro.navcloud.client.domain.TrackPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for GPX track files.
 *
 */
@ParametersAreNonnullByDefault
class GpxParser {
    
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    
    private GpxParser() {
        // static class - no objects
    }
    
    /**
     * Problems from parser setup, from the XML itself or from reading the stream all surface as
     * IllegalStateException wrapping the cause.
     */
    static void importTracks(InputStream inputStream, GpxCallbackHandler callbackHandler) {
        Preconditions.checkNotNull(inputStream);
        Preconditions.checkNotNull(callbackHandler);
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Needed because the handler matches elements by local name, which SAX fills in only
            // when namespace processing is on.
            parserFactory.setNamespaceAware(true);
            SAXParser parser = parserFactory.newSAXParser();
            
            parser.parse(inputStream, new GpxSaxHandler(callbackHandler));
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Receives each track once, then its points in one or more lists in document order.
     */
    public static interface GpxCallbackHandler {
        void onNewTrack(Track track);
        
        void onTrackPointsBatch(Track track, List<TrackPoint> trackPoints);
    }
    
    private static class GpxSaxHandler extends DefaultHandler {
        private final GpxCallbackHandler callbackHandler;
        /**
         * Pending track header: it is set when a trk starts and consumed at the first trkpt, so it
         * collects a name only until then.
         */
        private Track.StateBuilder currentTrackBuilder;
        /**
         * The built track, passed to the callback with every batch; it stays null for a trk that
         * has no points.
         */
        private Track currentTrack;
        private TrackPoint.TrackPointBuilder currentPointBuilder;
        private List<TrackPoint> currentPoints;
        /**
         * Text of the element being read; it is null between an end tag and the next start tag, so
         * text outside elements is dropped.
         */
        private StringBuilder currentValue;
        /**
         * Local name of the latest element other than trk, trkpt or gpx; it is cleared at every
         * end tag, so only a leaf element's own text is matched against ele, time or name.
         */
        private String currentElement;
        /**
         * One import time shared by every track built during this parse.
         */
        private final long importedAt = new Date().getTime();
        
        private static final int BATCH_SIZE = 500;
        
        public GpxSaxHandler(GpxCallbackHandler callbackHandler) {
            this.callbackHandler = callbackHandler;
        }
        
        // External entities are never loaded; they resolve to empty content.
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            return new InputSource(new StringReader(""));
        }
        
        @Override
        public void startElement(String uri,
                                 String localName,
                                 String qName,
                                 Attributes attributes) throws SAXException {
            if (localName.equals("trk")) {
                // Each trk starts a fresh point list and a track builder with a random id.
                currentPoints = new ArrayList<TrackPoint>();
                currentTrackBuilder =
                        Track.stateBuilder(UUID.randomUUID(), importedAt, new ArrayList<>());
            } else {
                if (localName.equals("trkpt")) {
                    if (currentTrackBuilder != null) {
                        // The first point fixes the track, so a name element after it no longer
                        // reaches the track, and a trk with no trkpt never triggers onNewTrack.
                        currentTrack = currentTrackBuilder.build().getValue();
                        callbackHandler.onNewTrack(currentTrack);
                        currentTrackBuilder = null;
                    }
                    // Degrees become integer millionths truncated toward zero: a lat of 52.3731234
                    // gives 52373123.4, stored as 52373123. BigDecimal keeps the decimal text
                    // exact before scaling.
                    int lat =
                    new BigDecimal(attributes.getValue("lat"))
                                    .multiply(new BigDecimal(1000000))
                                    .intValue();
                    int
                            lng =
                            new BigDecimal(attributes.getValue("lon"))
                                    .multiply(new BigDecimal(1000000))
                                    .intValue();
        
                    currentPointBuilder = TrackPoint.TrackPointBuilder.create(new Coordinates(lat, lng));
                } else if (localName.equals("gpx")) {
                    GpxVersion.find(attributes.getValue("version"));
                } else {
                    currentElement = localName;
                }
            }
            // Reset at every start tag, so each element's text starts empty; a child's start tag
            // discards whatever text its parent had collected so far.
            currentValue = new StringBuilder();
        }
        
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (currentValue != null) {
                String value = new String(ch, start, length);
                currentValue.append(value);
            }
        }
        
        private void setProperties() {
            if (currentValue != null) {
                String value = currentValue.toString();
                // Inside a point only ele and time are used; outside a point, name goes to the
                // pending track builder.
                if (currentPointBuilder != null) {
                    if ("ele".equals(currentElement)) {
                        // Elevation in decimal text is rounded to the nearest whole number, so
                        // 12.6 becomes 13.
                        Long longValue = Math.round(Double.parseDouble(value));
                        currentPointBuilder.setAltitude(longValue.intValue());
                    }
                    if ("time".equals(currentElement)) {
                        currentPointBuilder.setTimestamp(parseDateString(value));
                    }
                } else if (currentTrackBuilder != null) {
                    if ("name".equals(currentElement)) {
                        currentTrackBuilder.setName(value);
                    }
                }
            }
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // The element's text must be applied before currentValue is cleared and before the
            // trkpt branch below builds the point.
            setProperties();
            currentValue = null;
            
            if (localName.equals("trk")) {
                // Sends the points left over below the batch size; an empty list is never sent.
                if (currentTrack != null && !currentPoints.isEmpty()) {
                    callbackHandler.onTrackPointsBatch(currentTrack, currentPoints);
                }
                currentPoints = null;
                currentPointBuilder = null;
                currentTrackBuilder = null;
                currentTrack = null;
            } else if (localName.equals("trkpt")) {
                currentPoints.add(currentPointBuilder.build());
                // With 1,200 points the callback receives 500, then 500, then 200 at the end of
                // trk. A new list replaces the sent one rather than clearing it, so the callback
                // may keep the list it received.
                if (currentPoints.size() == BATCH_SIZE) {
                    callbackHandler.onTrackPointsBatch(currentTrack, currentPoints);
                    currentPoints = new ArrayList<TrackPoint>();
                }
                currentPointBuilder = null;
            }
            currentElement = null;
        }
        
        /**
         * DefaultHandler ignores recoverable errors; here they abort the parse as a
         * FileValidationException with the SAX error as its cause.
         */
        @Override
        public void error(SAXParseException e) throws SAXException {
            FileValidationException exception =
                    new FileValidationException("Failed to validate GPX XML against schema");
            exception.initCause(e);
            throw exception;
        }
        
        private static long parseDateString(String dateString) {
            try {
                // The text is trimmed because SAX character data keeps any whitespace around the
                // value.
                return DatatypeFactory.newInstance()
                        .newXMLGregorianCalendar(dateString.trim())
                        .toGregorianCalendar(UTC, Locale.US, null)
                        .getTimeInMillis();
            } catch (DatatypeConfigurationException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                // Unparseable text is reported with the raw string in the message.
                throw new IllegalArgumentException("Date cannot be parsed: " + dateString);
            }
        }
        
    }
}
