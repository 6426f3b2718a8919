/*
 * Keeps a process-wide static registry of publication records whose fields Gson fills from JSON.
 * Each new record is stored under the next integer key.
 */
package com.alrefen.imcreader.proofing.data;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class PublicationContent {

    /**
     * Static, so a single map is shared by every caller in the process, and entries stay until
     * something removes them.
     */
    public static Map<Integer, Publication> ITEMS = new HashMap<>();

    public static void addItem(Publication item) {
        // The key is the map size before insertion. When entries are only added through this
        // method, keys run 0, 1, 2 in insertion order: adding three items gives keys 0, 1 and 2.
        ITEMS.put(ITEMS.size(), item);
    }

    /**
     * Gson fills each field from the lowercase JSON key in its annotation, for example "pubid"
     * into pubId and "cover" into coverUrl.
     */
    public static class Publication {
        @SerializedName("pubid")
        private Long pubId;

        @SerializedName("bundleid")
        private String bundleId;

        @SerializedName("cover")
        private String coverUrl;

        @SerializedName("title")
        private String title;

        @SerializedName("feed")
        private String feed;

        public Long getPubId() {
            return pubId;
        }

        public void setPubId(Long pubId) {
            this.pubId = pubId;
        }

        public String getBundleId() {
            return bundleId;
        }

        public void setBundleId(String bundleId) {
            this.bundleId = bundleId;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getFeed() {
            return feed;
        }

        public void setFeed(String feed) {
            this.feed = feed;
        }

    }
}
