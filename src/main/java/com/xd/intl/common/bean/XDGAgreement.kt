/*
 * An agreement entry; the deprecated XDGSDK.getAgreementList always returns an empty list of them.
 */
package com.xd.intl.common.bean

class XDGAgreement
