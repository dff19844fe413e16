/*
 * Turns an armored license string into a verified License. The header and footer lines are
 * stripped, and the base64 body is decoded into a SignedLicense envelope. The envelope's artifact
 * and version are checked, and its signature is verified over the decoded data. Only then is the
 * data deserialized into License and its date strings parsed into Date fields. Every failure along
 * the way is logged and surfaced as BadRequestException.
 */
package com.zenrodor.java.keyserver;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.c.e.errors.BadRequestException;
import com.zenrodor.java.c.e.keyserver.KeyServerPolicy;
import com.zenrodor.java.crypto.util.ByteUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Jackson binds the JSON properties, but it ignores the two Date fields. Only parseAndVerify fills
 * them, so a License built any other way has null dates.
 */
public class License {

    @JsonProperty("licensee")
    String licensee;

    @JsonProperty("email")
    String email;

    @JsonProperty("startDate")
    String startDateString;

    @JsonIgnore
    Date startDate;

    @JsonProperty("endDate")
    String endDateString;

    @JsonIgnore
    Date endDate;

    @JsonProperty("policies")
    List<KeyServerPolicy> policies;

    @JsonIgnore
    public static License parseAndVerify(String rawLicense) throws BadRequestException {
        try {
            Logger.getCore().infoWithData("local-key-server-license parse-and-verify-license", Logger.obfuscate(rawLicense));

            // remove header and footer of key
            String licenseText = rawLicense.replace("-----BEGIN SAMPLEVAULT LICENSE KEY-----", "");
            licenseText = licenseText.replace("-----END SAMPLEVAULT LICENSE KEY-----", "");

            // Trimming removes the line breaks and spaces left where the header and footer were,
            // so the base64 decoder sees only the body.
            licenseText = licenseText.trim();

            Logger.getCore().infoWithData("local-key-server-license parse-and-verify-license", Logger.obfuscate(licenseText));

            // base64 decode string and deserialize data
            byte[] decodeBytes = Base64.decode(licenseText, 0);

            SignedLicense signedLicense = Parsers.json.deserialize(decodeBytes, SignedLicense.class);

            // first we need to verify the artifact and version to
            // see if we support the license version
            if (!signedLicense.getArtifact().equals("license") || signedLicense.getVersion() != 1) {
                throw new BadRequestException();
            }

            // base64 decode data and signature
            byte[] decodedData = Base64.decode(signedLicense.getData(), 0);

            byte[] decodedSignature = Base64.decode(signedLicense.getSignature(), 0);

            // The signature is checked against the decoded data bytes, not the base64 text, which
            // is why the same data is decoded again below for deserialization.
            if (!ByteUtils.verifySignature(decodedData, decodedSignature)) {
                throw new BadRequestException();
            }

            // deserialize license
            License license = Parsers.json.deserialize(Base64.decode(signedLicense.getData(), 0), License.class);

            // The trailing Z is a quoted literal, not a zone pattern, so timestamps are read in
            // the formatter's default time zone. A string that doesn't match the pattern throws
            // ParseException.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);

            license.setStartDate(dateFormat.parse(license.getStartDateString()));
            license.setEndDate(dateFormat.parse(license.getEndDateString()));

            return license;
        } catch (ParserException e) {

            Logger.getCore().errorWithThrowable("local-key-server-license parse-and-verify-license", e);
            throw new BadRequestException();
        } catch (ParseException e) {

            Logger.getCore().errorWithThrowable("local-key-server-license parse-and-verify-license", e);
            throw new BadRequestException();
        } catch (Exception e) {

            // This also catches the BadRequestException thrown above for a bad envelope or
            // signature, so those cases are logged too and rethrown as a new BadRequestException.
            Logger.getCore().errorWithThrowable("local-key-server-license parse-and-verify-license", e);
            throw new BadRequestException();
        }

    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getLicensee() {
        return licensee;
    }

    public String getEmail() {
        return email;
    }

    public String getStartDateString() {
        return startDateString;
    }

    public String getEndDateString() {
        return endDateString;
    }

    public List<KeyServerPolicy> getPolicies() {
        return policies;
    }
}
