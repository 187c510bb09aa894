<#ftl output_format="HTML">
<#import "common.ftl" as c>
${("Sign-off resumed on " + c.artifactName())?no_esc}
<p>${c.userName(userWhoDidAction!"")} cancelled the abandon of <@c.signoffRef/> of <@c.artifactLink/><#if (signoff.approverResponse)??>; its final approval is ${signoff.approverResponse.status} again</#if>.</p>
<@c.footer/>
