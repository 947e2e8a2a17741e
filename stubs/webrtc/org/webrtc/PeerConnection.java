// Stand-in for WebRTC's PeerConnection (see MediaStreamTrack): no ICE, DTLS or media. It writes
// well-formed SDP for its tracks (ICE ufrag/pwd, fingerprint, an m-line per track, opus / VP8),
// reports a local host candidate once its local description is set, and a remote track for every
// track that a remote description names. Callbacks come on one signaling thread, as in WebRTC.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public enum TlsCertPolicy {TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK}

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            List<String> urls = new ArrayList<>();
            urls.add(uri);
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            /**
             * The policy is dropped here; WebRTC's builder keeps it on the IceServer it creates.
             */
            public Builder setTlsCertPolicy(TlsCertPolicy policy) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private static final SecureRandom random = new SecureRandom();

    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String ufrag = token(4);
    private final String pwd = token(24);
    private final String fingerprint;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
        StringBuilder print = new StringBuilder();
        for (int i = 0; i < 32; i++) print.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        fingerprint = print.toString();
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(chars.charAt(random.nextInt(chars.length())));
        return token.toString();
    }

    /** One m-line: kind, mid, direction, payload type, and the track it sends (if any). */
    private static class Media {
        String kind;
        String mid;
        String direction = "sendrecv";
        String payload;
        String trackId;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<Media> sections = new ArrayList<>();
        for (String kind : new String[]{"audio", "video"}) {
            boolean sent = false;
            for (RtpSender sender : senders) {
                if (sender.track().kind().equals(kind)) {
                    sections.add(media(kind, String.valueOf(sections.size()), "sendrecv", null, sender.track().id()));
                    sent = true;
                }
            }
            String receive = kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
            if (!sent && constraints != null && constraints.mandatory.contains(new MediaConstraints.KeyValuePair(receive, "true"))) {
                sections.add(media(kind, String.valueOf(sections.size()), "recvonly", null, null));
            }
        }
        String sdp = write(sections, "actpass");
        signaling.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    /** Answers each audio / video m-line of the remote offer, sending a local track of its kind if any. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            signaling.execute(() -> sdpObserver.onCreateFailure("no remote offer"));
            return;
        }
        List<Media> sections = new ArrayList<>();
        List<RtpSender> unused = new ArrayList<>(senders);
        for (Media offered : read(remoteDescription.description)) {
            RtpSender sender = null;
            for (RtpSender candidate : unused) {
                if (candidate.track().kind().equals(offered.kind)) sender = candidate;
            }
            boolean theySend = offered.direction.equals("sendrecv") || offered.direction.equals("sendonly");
            boolean theyReceive = offered.direction.equals("sendrecv") || offered.direction.equals("recvonly");
            boolean weSend = sender != null && theyReceive;
            if (weSend) unused.remove(sender);
            String direction = weSend ? (theySend ? "sendrecv" : "sendonly") : (theySend ? "recvonly" : "inactive");
            sections.add(media(offered.kind, offered.mid, direction, offered.payload, weSend ? sender.track().id() : null));
        }
        String sdp = write(sections, "active");
        signaling.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        String mid = read(description.description).get(0).mid;
        // Signaling and ICE connection states never change here, so onSignalingChange and
        // onIceConnectionChange never fire; WebRTC moves to HAVE_LOCAL_OFFER or STABLE and reports
        // ICE checking and connection.
        signaling.execute(() -> {
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0 ufrag " + ufrag));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    /** Every track the description names (a=msid) and sends reaches the observer's onAddTrack. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        List<RtpReceiver> added = new ArrayList<>();
        for (Media media : read(description.description)) {
            if (media.trackId == null || media.direction.equals("recvonly") || media.direction.equals("inactive")) continue;
            MediaStreamTrack track = media.kind.equals("video") ? new VideoTrack(media.trackId) : new AudioTrack(media.trackId);
            added.add(new RtpReceiver(track));
        }
        receivers.addAll(added);
        // onAddTrack always gets an empty stream array and onAddStream never fires here; WebRTC
        // passes the streams that the description's msid lines name.
        signaling.execute(() -> {
            sdpObserver.onSetSuccess();
            for (RtpReceiver receiver : added) observer.onAddTrack(receiver, new MediaStream[0]);
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Always true here, and the candidate is only kept for getStats; WebRTC answers false when it
     * can't apply a candidate, as before any remote description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        return true;
    }

    /**
     * Removes nothing and answers true, unlike WebRTC, which drops the candidates from its remote
     * description.
     */
    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return true;
    }

    /**
     * No onRenegotiationNeeded follows here, where WebRTC raises it after a track is added.
     */
    public RtpSender addTrack(MediaStreamTrack track) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    /** A report of what is there: the candidates and, per track, RTP counters with nothing sent or received. */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new HashMap<>();
        Map<String, Object> local = new HashMap<>();
        local.put("candidateType", "host");
        stats.put("local-candidate", new RTCStats(now, "local-candidate", "local-candidate", local));
        for (IceCandidate candidate : remoteCandidates) {
            // candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type>
            String[] fields = candidate.sdp.split(" ");
            Map<String, Object> members = new HashMap<>();
            members.put("address", fields[4]);
            members.put("port", Integer.parseInt(fields[5]));
            members.put("candidateType", fields[7]);
            String id = "remote-candidate-" + stats.size();
            stats.put(id, new RTCStats(now, "remote-candidate", id, members));
        }
        for (RtpSender sender : senders) {
            Map<String, Object> members = new HashMap<>();
            members.put("mediaType", sender.track().kind());
            members.put("kind", sender.track().kind());
            members.put("packetsSent", 0L);
            members.put("totalEncodeTime", 0.0);
            members.put("totalEncodedBytesTarget", 0L);
            String id = "outbound-rtp-" + sender.track().id();
            stats.put(id, new RTCStats(now, "outbound-rtp", id, members));
        }
        for (RtpReceiver receiver : receivers) {
            Map<String, Object> members = new HashMap<>();
            members.put("mediaType", receiver.track().kind());
            members.put("kind", receiver.track().kind());
            members.put("packetsReceived", 0L);
            members.put("packetsLost", 0);
            String id = "inbound-rtp-" + receiver.track().id();
            stats.put(id, new RTCStats(now, "inbound-rtp", id, members));
        }
        RTCStatsReport report = new RTCStatsReport(now, stats);
        signaling.execute(() -> callback.onStatsDelivered(report));
    }

    /**
     * No state reaches CLOSED and no callback fires here; WebRTC's close ends the signaling and
     * ICE connection states in CLOSED.
     */
    public void close() {
    }

    /**
     * Frees nothing here; WebRTC's dispose also closes the connection and disposes its senders and
     * receivers.
     */
    public void dispose() {
    }

    private static Media media(String kind, String mid, String direction, String payload, String trackId) {
        Media media = new Media();
        media.kind = kind;
        media.mid = mid;
        media.direction = direction;
        media.payload = payload;
        media.trackId = trackId;
        return media;
    }

    private String write(List<Media> sections, String setup) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (Media media : sections) sdp.append(' ').append(media.mid);
        sdp.append("\r\na=msid-semantic: WMS stream\r\n");
        for (Media media : sections) {
            boolean audio = media.kind.equals("audio");
            String payload = media.payload != null ? media.payload : audio ? "111" : "96";
            sdp.append("m=").append(media.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\na=ice-options:trickle\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:").append(setup).append("\r\n")
                    .append("a=mid:").append(media.mid).append("\r\na=").append(media.direction).append("\r\n");
            if (media.trackId != null) sdp.append("a=msid:stream ").append(media.trackId).append("\r\n");
            sdp.append("a=rtcp-mux\r\na=rtpmap:").append(payload).append(audio ? " opus/48000/2\r\n" : " VP8/90000\r\n");
            if (media.trackId != null) {
                long ssrc = random.nextInt(Integer.MAX_VALUE);
                sdp.append("a=ssrc:").append(ssrc).append(" cname:stand-in\r\na=ssrc:").append(ssrc).append(" msid:stream ").append(media.trackId).append("\r\n");
            }
        }
        return sdp.toString();
    }

    /** The audio / video m-lines of an SDP: mid, direction, opus / VP8 payload type, named track. */
    private static List<Media> read(String sdp) {
        List<Media> sections = new ArrayList<>();
        Media media = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2, line.indexOf(' '));
                media = kind.equals("audio") || kind.equals("video") ? media(kind, String.valueOf(sections.size()), "sendrecv", null, null) : null;
                if (media != null) sections.add(media);
            } else if (media != null) {
                if (line.startsWith("a=mid:")) media.mid = line.substring(6);
                else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) media.direction = line.substring(2);
                else if (line.matches("a=rtpmap:\\d+ (?i)(opus|VP8)/.*") && media.payload == null) media.payload = line.substring(9, line.indexOf(' '));
                else if (line.startsWith("a=msid:") && line.contains(" ")) media.trackId = line.substring(line.indexOf(' ') + 1).trim();
                else if (line.matches("a=ssrc:\\d+ msid:\\S+ \\S+") && media.trackId == null) media.trackId = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return sections;
    }
}
