package com.zenrodor.java.storage.provider.amazons3.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenrodor.java.common.json.JsonMapper;
import org.junit.jupiter.api.Test;

// The S3 and Hotbox operators read a bucket listing through the XML reader into ListBucketResult.
class ListBucketResultTest {

    private static final String LISTING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
            + "<Name>bucket</Name><Prefix>docs/</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys>"
            + "<Delimiter>/</Delimiter><IsTruncated>false</IsTruncated><KeyCount>2</KeyCount>"
            + "<Contents><Key>docs/</Key><LastModified>2024-01-02T03:04:05.000Z</LastModified>"
            + "<ETag>&quot;d41d8cd98f00b204e9800998ecf8427e&quot;</ETag><Size>0</Size>"
            + "<Owner><ID>75aa57f0</ID><DisplayName>me</DisplayName></Owner><StorageClass>STANDARD</StorageClass></Contents>"
            + "<Contents><Key>docs/a.txt.bc</Key><LastModified>2024-01-02T03:04:06.000Z</LastModified>"
            + "<ETag>&quot;0cc175b9c0f1b6a831c399e269772661&quot;</ETag><Size>1234</Size><StorageClass>STANDARD</StorageClass></Contents>"
            + "<CommonPrefixes><Prefix>docs/sub/</Prefix></CommonPrefixes>"
            + "</ListBucketResult>";

    @Test
    void readsObjectsAndFoldersOfAListing() throws Exception {
        ListBucketResult result = JsonMapper.xmlReader.read(LISTING, ListBucketResult.class);

        assertEquals(2, result.getContents().size());
        ObjectEntry file = result.getContents().get(1);
        assertEquals("docs/a.txt.bc", file.getKey());
        assertEquals("1234", file.getSize());
        assertEquals("2024-01-02T03:04:06.000Z", file.getLastModified());
        assertEquals("docs/sub/", result.getCommonPrefixes().get(0).getPrefix());
    }

    @Test
    void anEmptyListingHasNoEntries() throws Exception {
        ListBucketResult result = JsonMapper.xmlReader.read(
                "<ListBucketResult><Name>bucket</Name><Prefix>x/</Prefix><IsTruncated>false</IsTruncated></ListBucketResult>",
                ListBucketResult.class);

        assertNull(result.getContents());
        assertNull(result.getCommonPrefixes());
    }
}
