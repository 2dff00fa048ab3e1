/*
 * Wraps one S3 client, built at construction from session credentials or from anonymous ones when
 * none are given, and downloads objects of a single bucket into files.
 */
package com.melsatra.aws.android;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;

import java.io.File;

/**
 * S3 client for the stored session credentials. The system property "ppvue.s3.endpoint" points it
 * at another S3 server (path-style access); "ppvue.s3.bucket" names the bucket.
 */
public class AmazonClientManager {

	private final AmazonS3Client s3Client;
	private final String bucket;

	public AmazonClientManager(BasicSessionCredentials credentials) {
		AWSCredentials awsCredentials = credentials;
		// Without session credentials the SDK sends unsigned requests, which can read only
		// publicly readable objects.
		if (awsCredentials == null) {
			awsCredentials = new AnonymousAWSCredentials();
		}
		s3Client = new AmazonS3Client(awsCredentials);
		String endpoint = System.getProperty("ppvue.s3.endpoint");
		if (endpoint != null && endpoint.length() > 0) {
			s3Client.setEndpoint(endpoint);
			// Path-style access puts the bucket in the URL path instead of the host name, so
			// requests go to the endpoint host itself.
			s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
		}
		bucket = System.getProperty("ppvue.s3.bucket", "ppvue");
	}

	/** Downloads the object under key into file; throws AmazonClientException on a failure. */
	public void download(String key, File file) {
		// Downloading to a .part file first means a failed download never leaves a truncated file
		// under the final name, which LoadHelper would treat as a cached copy.
		File tmp = new File(file.getPath() + ".part");
		s3Client.getObject(new GetObjectRequest(bucket, key), tmp);
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new com.amazonaws.AmazonClientException("Cannot write " + file);
		}
	}
}
