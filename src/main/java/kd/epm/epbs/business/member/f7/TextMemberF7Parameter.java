/*
 * Adds no fields or behaviour to SdkMemberF7Parameter; only its own type and serialVersionUID set
 * it apart.
 */
package kd.epm.epbs.business.member.f7;

import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

/**
 * A member typed in as text: the picker for it is a plain input form, with no app behind it.
 */
public class TextMemberF7Parameter extends SdkMemberF7Parameter {

    private static final long serialVersionUID = 1L;
}
