<#ftl output_format="HTML">
<#import "common.ftl" as c>
${("Approval removed on " + c.artifactName())?no_esc}
<p>${c.userName(userWhoDidAction!"")} removed the final approval of <@c.signoffRef/> of <@c.artifactLink/>; it waits for approval again.</p>
<@c.footer/>
