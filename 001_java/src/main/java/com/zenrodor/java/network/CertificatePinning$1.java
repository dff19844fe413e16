package com.zenrodor.java.network;

/* synthetic */
class CertificatePinning$1
{
}
