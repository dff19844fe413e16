/*
 * One page of an S3 object listing (ListBucketResult) as the S3 and Hotbox operators name it;
 * the XML binding is storage.s3.xml.ListResult.
 */
package com.zenrodor.java.storage.provider.amazons3.model;

import com.zenrodor.java.storage.s3.xml.ListResult;
import org.simpleframework.xml.Root;

@Root(name = "ListBucketResult", strict = false)
public class ListBucketResult extends ListResult {
}
