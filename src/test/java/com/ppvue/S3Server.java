/*
 * Starts an S3 proxy once per JVM, on a free loopback port and backed by jclouds' in-memory
 * "transient" store. It then sets ppvue.s3.endpoint to that port and creates the bucket named by
 * ppvue.s3.bucket (default ppvue). put seeds objects straight into the same store, starting the
 * server first when it is not yet running.
 */
package com.ppvue;

import java.net.URI;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/** Runs s3proxy with an in-memory blob store on loopback and points the app's S3 endpoint setting at it. */
public final class S3Server {
	public static BlobStore store;

	private S3Server() {
	}

	public static synchronized BlobStore start() throws Exception {
		if (store == null) {
			BlobStore bs = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
			S3Proxy proxy = S3Proxy.builder().blobStore(bs).endpoint(URI.create("http://127.0.0.1:0"))
					.ignoreUnknownHeaders(true).build();
			// Port 0 lets the OS choose, so the real port is read only after the proxy reports
			// STARTED.
			proxy.start();
			while (!"STARTED".equals(proxy.getState())) {
				Thread.sleep(10);
			}
			System.setProperty("ppvue.s3.endpoint", "http://127.0.0.1:" + proxy.getPort());
			bs.createContainerInLocation(null, System.getProperty("ppvue.s3.bucket", "ppvue"));
			store = bs;
		}
		return store;
	}

	public static void put(String key, byte[] data) throws Exception {
		BlobStore bs = start();
		bs.putBlob(System.getProperty("ppvue.s3.bucket", "ppvue"), bs.blobBuilder(key).payload(data).build());
	}
}
