package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

/** Stand-in for Firebase Dynamic Links' DynamicLink: a long link made from its parts. */
public class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private Uri longLink;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        /** "&lt;domain&gt;?link=&lt;deep link&gt;&amp;apn=&lt;package&gt;&amp;amv=&lt;minimum version&gt;". */
        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null || link == null) {
                throw new IllegalArgumentException("A dynamic link needs setDomainUriPrefix and setLink");
            }
            Uri.Builder uri = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                uri.appendQueryParameter("apn", androidParameters.packageName);
                if (androidParameters.minimumVersion > 0) {
                    uri.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
                }
            }
            return new DynamicLink(uri.build());
        }

        /** The short link of the long link (set, or built from the parts); completes on the main thread. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return FirebaseDynamicLinks.run(new Callable<ShortDynamicLink>() {
                @Override
                public ShortDynamicLink call() {
                    // The short link is made and remembered in this process by
                    // FirebaseDynamicLinks.shorten, so it opens nothing outside it, unlike the
                    // library, which asks the Dynamic Links service over the network for the short
                    // link.
                    final Uri shortLink = FirebaseDynamicLinks.shorten(longLink != null ? longLink : buildDynamicLink().getUri());
                    return new ShortDynamicLink() {
                        @Override
                        public Uri getShortLink() {
                            return shortLink;
                        }
                    };
                }
            });
        }
    }

    /** The app that opens the link and the lowest version of it that can. */
    public static class AndroidParameters {
        final String packageName;
        final int minimumVersion;

        private AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }
}
