<#ftl output_format="HTML">
<#import "common.ftl" as c>
${("Feedback requested on " + c.artifactName())?no_esc}
<p>${c.userName(userWhoDidAction!"")} asks for your feedback<#if requestedGroups?has_content> (as ${requestedGroups?join(", ")})</#if> on <@c.signoffRef/> of <@c.artifactLink/>.</p>
<@c.footer/>
