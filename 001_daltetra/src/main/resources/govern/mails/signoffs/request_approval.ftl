<#ftl output_format="HTML">
<#import "common.ftl" as c>
${("Approval requested on " + c.artifactName())?no_esc}
<p>${c.userName(userWhoDidAction!"")} asks for your approval on <@c.signoffRef/> of <@c.artifactLink/>.</p>
<@c.footer/>
