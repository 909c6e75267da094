<!--- Sends the LogoutRequest to the identity provider by the POST binding. --->
<cfoutput>
<html>
<body onload="document.forms[0].submit()">
<form method="post" action="#IDPURL#">
<input type="hidden" name="SAMLRequest" value="#LOGOUTREQUEST#"/>
<input type="hidden" name="RelayState" value="#RELAYSTATE#"/>
<noscript><input type="submit" value="Continue"/></noscript>
</form>
</body>
</html>
</cfoutput>
