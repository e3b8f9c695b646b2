// Stand-in for the platform: the portal's extension point for a privacy statement form.
package kd.bos.portal.service;

import kd.bos.portal.model.PortalFormShowInfo;

public interface IExtPrivacyStatementService {
    PortalFormShowInfo getExtPsmtFormShowInfo();
}
