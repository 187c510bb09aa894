<#ftl output_format="HTML">
<#import "common.ftl" as c>
${("Sign-off abandoned on " + c.artifactName())?no_esc}
<p>${c.userName(userWhoDidAction!"")} abandoned <@c.signoffRef/> of <@c.artifactLink/>.</p>
<@c.footer/>
