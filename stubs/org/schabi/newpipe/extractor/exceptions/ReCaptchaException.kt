// Stand-in for NewPipe Extractor's ReCaptchaException: the site asks for a captcha instead of answering.
package org.schabi.newpipe.extractor.exceptions

class ReCaptchaException(message: String, val url: String) : Exception(message)
