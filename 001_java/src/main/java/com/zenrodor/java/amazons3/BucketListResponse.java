/*
 * The S3 bucket list (ListAllMyBucketsResult) as the S3 authenticator names it; the XML binding
 * is storage.s3.xml.ListBucketsResult.
 */
package com.zenrodor.java.amazons3;

import com.zenrodor.java.storage.s3.xml.ListBucketsResult;
import org.simpleframework.xml.Root;

@Root(name = "ListAllMyBucketsResult", strict = false)
public class BucketListResponse extends ListBucketsResult {
}
