<#ftl output_format="HTML">
<#import "common.ftl" as c>
${("Approval added on " + c.artifactName())?no_esc}
<p>${c.userName(userWhoDidAction!"")} added the final approval of <@c.signoffRef/> of <@c.artifactLink/><#if (signoff.approverResponse)??>: ${signoff.approverResponse.status}</#if>.</p>
<#if (signoff.approverResponse.comment)?has_content>
<blockquote>${signoff.approverResponse.comment}</blockquote>
</#if>
<@c.footer/>
