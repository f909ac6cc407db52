SELECT form_id, template_name
FROM templates
